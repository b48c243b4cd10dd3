/*
 * Converts quantities and unit rates between a material's measurement units, lists a material's
 * convertible units, checks line types and units against materials, gets line-type filters from a
 * remote business service and finds the ancestor groups of material groups. Each conversion method
 * follows one pattern: get a numerator/denominator pair, either from the application cache or live
 * from BaseDataServiceHelper.getMUConv, then scale by numerator over denominator. getDesQtyConv,
 * both getMUConv overloads, getMUConvFraction and checkMUConv all build the key
 * "getMUConv_<material>_<source>_<target>", so a pair cached by one of them is reused by the
 * others. Ancestor lookup walks '!'-separated long numbers and uses two batched queries.
 */
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mpscmm.msbd.common.utils.AppCacheUtils;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 物料的帮助类<br>
 */
public class MaterialHelper {

    public MaterialHelper() {
        super();
    }

    /**
     * 根据物料的单位换算关系，把源单位数量换算为目标单位数量<br>
     * 
     * @param materialId
     * @param srcUnit
     * @param srcQty
     * @param desUnit
     * @param fromCache
     * @return
     */
    public static BigDecimal getDesQtyConv(Long materialId, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject desUnit, boolean fromCache) {
        // Returns srcQty unchanged when any input is missing or both units have the same primary
        // key, so no lookup is made for identical units.
        if (CommonUtils.isNull(materialId) || CommonUtils.isNull(srcUnit) || CommonUtils.isNull(desUnit)
                || (srcUnit.getPkValue().equals(desUnit.getPkValue()))) {
            // 同一个单位，无需换算
            return srcQty;
        }
        // Stays null when no conversion relation is found, and the method then returns the
        // quantity unconverted.
        Map<String, Integer> timelyMuConv = null;
        if (fromCache) {
            // 从本地缓存获取，整个请求都可拿到
            String cacheKey = "getMUConv_" + materialId + "_" + srcUnit.getLong("id") + "_" + desUnit.getLong("id");
            Object temp = AppCacheUtils.get(cacheKey, Map.class);
            // Only a Map-typed cached value counts as a hit and is used as stored.
            if (temp instanceof Map) {
                timelyMuConv = (Map<String, Integer>) temp;
            } else {
                DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnit.getLong("id"), desUnit.getLong("id"));
                // Only an initialized conversion record is cached, so a missing relation is looked
                // up again on the next cached call.
                if (muConv != null && muConv.isInitialized()) {
                    timelyMuConv = new HashMap<>(16);
                    timelyMuConv.put("numerator", muConv.getInt("numerator"));
                    timelyMuConv.put("denominator", muConv.getInt("denominator"));
                    AppCacheUtils.put(cacheKey, timelyMuConv);
                }
            }
        } else {
            // 从物料系统实时查询，每次都请求如果是只用作单位换算，优先考虑用getMUConv
            DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnit.getLong("id"), desUnit.getLong("id"));
            if (muConv != null) {
                timelyMuConv = new HashMap<>(16);
                timelyMuConv.put("numerator", muConv.getInt("numerator"));
                timelyMuConv.put("denominator", muConv.getInt("denominator"));
            }
        }

        // A zero denominator skips the conversion and returns srcQty unchanged instead of dividing
        // by zero.
        if (timelyMuConv != null && timelyMuConv.get("denominator") != 0) {
            BigDecimal numerator = BigDecimal.valueOf(timelyMuConv.get("numerator"));
            BigDecimal denominator = BigDecimal.valueOf(timelyMuConv.get("denominator"));
            // A target-unit precision of 0 is treated as 10 decimal places.
            int precision = desUnit.getInt("precision") == 0 ? 10 : desUnit.getInt("precision");
            String precisionAccount = desUnit.getString("precisionaccount");
            RoundingMode roundingMode = RoundingMode.HALF_UP;
            // precisionaccount "3" rounds up and "2" truncates toward zero; any other value,
            // including null, keeps half-up rounding.
            if ("3".equals(precisionAccount)) {
                roundingMode = RoundingMode.UP;
            } else if ("2".equals(precisionAccount)) {
                roundingMode = RoundingMode.DOWN;
            }

            // Multiplying before dividing means only the final division is rounded. For example, 5
            // units with numerator 1, denominator 12 and precision 2 give 5/12 = 0.4166…, which is
            // 0.42 half up, 0.41 under DOWN and 0.42 under UP.
            srcQty = srcQty.multiply(numerator).divide(denominator, precision, roundingMode);
        }
        return srcQty;
    }

    /**
     * 根据物料id、源单位、目标单位查询单位换算率<br>
     * 
     * @param materialId
     * @param srcUnit
     * @param desUnit
     * @return
     * 
     * 由于单位换算是有小数点精度的，该方法查询的单位换算率会导致精度不足，表间单位换算建议使用getDesQtyConv
     */
    public static BigDecimal getMUConv(Long materialId, DynamicObject srcUnit, DynamicObject desUnit, boolean fromCache) {
        // The rate always gets 10 decimal places with half-up rounding, whatever the target unit's
        // precision.
        int precision = 10;
        RoundingMode rounding = RoundingMode.HALF_UP;
        // Defaults to 1, so missing inputs, identical units, no relation or a zero denominator all
        // return a rate of 1.
        BigDecimal unitRate = BigDecimal.ONE;
        if (!CommonUtils.isNull(materialId) && !CommonUtils.isNull(srcUnit) && !CommonUtils.isNull(desUnit)
                && !(srcUnit.getPkValue().equals(desUnit.getPkValue()))) {
            Map<String, Integer> timelyMuConv = null;
            if (fromCache) {
                // 从本地缓存获取，整个请求都可拿到
                String cacheKey = "getMUConv_" + materialId + "_" + srcUnit.getLong("id") + "_" + desUnit.getLong("id");
                Object temp = AppCacheUtils.get(cacheKey, Map.class);
                if (temp instanceof Map) {
                    timelyMuConv = (Map<String, Integer>) temp;
                } else {
                    DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnit.getLong("id"), desUnit.getLong("id"));
                    if (muConv != null && muConv.isInitialized()) {
                        timelyMuConv = new HashMap<>(16);
                        timelyMuConv.put("numerator", muConv.getInt("numerator"));
                        timelyMuConv.put("denominator", muConv.getInt("denominator"));
                        AppCacheUtils.put(cacheKey, timelyMuConv);
                    }
                }
            } else {
                // 从物料系统实时查询
                DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnit.getLong("id"), desUnit.getLong("id"));
                if (muConv != null) {
                    timelyMuConv = new HashMap<>(16);
                    timelyMuConv.put("numerator", muConv.getInt("numerator"));
                    timelyMuConv.put("denominator", muConv.getInt("denominator"));
                }
            }

            if (timelyMuConv != null && timelyMuConv.get("denominator") != 0) {
                BigDecimal numerator = BigDecimal.valueOf(timelyMuConv.get("numerator"));
                BigDecimal denominator = BigDecimal.valueOf(timelyMuConv.get("denominator"));
                // Numerator 1 and denominator 3 give 0.3333333333.
                unitRate = numerator.divide(denominator, precision, rounding);
            }
            return unitRate;
        }
        return unitRate;
    }

    /**
     * 根据物料id、源单位id、目标单位id查询单位换算率<br>
     * 
     * @param materialId
     * @param srcUnit
     * @param desUnit
     * @return
     * 
     * 由于单位换算是有小数点精度的，该方法查询的单位换算率会导致精度不足，表间单位换算建议使用getDesQtyConv
     */
    public static BigDecimal getMUConv(Long materialId, Long srcUnit, Long desUnit, boolean fromCache) {
        int precision = 10;
        RoundingMode rounding = RoundingMode.HALF_UP;

        BigDecimal unitRate = BigDecimal.ONE;
        // Compares the unit ids with equals, then looks them up by id directly.
        if (!CommonUtils.isNull(materialId) && !CommonUtils.isNull(srcUnit) && !CommonUtils.isNull(desUnit)
                && !(srcUnit.equals(desUnit))) {
            Map<String, Integer> timelyMuConv = null;
            if (fromCache) {
                // 从本地缓存获取，整个请求都可拿到
                String cacheKey = "getMUConv_" + materialId + "_" + srcUnit + "_" + desUnit;
                Object temp = AppCacheUtils.get(cacheKey, Map.class);
                if (temp instanceof Map) {
                    timelyMuConv = (Map<String, Integer>) temp;
                } else {
                    DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnit, desUnit);
                    if (muConv != null && muConv.isInitialized()) {
                        timelyMuConv = new HashMap<>(16);
                        timelyMuConv.put("numerator", muConv.getInt("numerator"));
                        timelyMuConv.put("denominator", muConv.getInt("denominator"));
                        AppCacheUtils.put(cacheKey, timelyMuConv);
                    }
                }
            } else {
                // 从物料系统实时查询
                DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnit, desUnit);
                if (muConv != null) {
                    timelyMuConv = new HashMap<>(16);
                    timelyMuConv.put("numerator", muConv.getInt("numerator"));
                    timelyMuConv.put("denominator", muConv.getInt("denominator"));
                }
            }

            if (timelyMuConv != null && timelyMuConv.get("denominator") != 0) {
                BigDecimal numerator = BigDecimal.valueOf(timelyMuConv.get("numerator"));
                BigDecimal denominator = BigDecimal.valueOf(timelyMuConv.get("denominator"));
                // Same 10-place half-up division as the DynamicObject overload, so 2/3 becomes
                // 0.6666666667.
                unitRate = numerator.divide(denominator, precision, rounding);
            }
            return unitRate;
        }
        return unitRate;
    }

    /**
     * 获取给定物料和计量单位的所有可换算辅助计量单位列表
     * 
     * @param materialId
     * @param srcmuId
     * @param fromCache
     * @return
     */
    public static List<Long> getAllMUList(Long materialId, Long srcmuId, boolean fromCache) {
        List<Long> list = null;
        if (fromCache) {
            // Cached lists use their own key prefix, separate from the conversion pairs and from
            // checkUnit's lists.
            Object temp = AppCacheUtils.get("getAllMUList" + materialId + "_" + srcmuId, List.class);
            // A cached value counts only when it is a List that CommonUtils.isNull does not
            // reject; otherwise the list is fetched again and the cache entry is overwritten.
            if (temp instanceof List && !CommonUtils.isNull(temp)) {
                list = (List<Long>) temp;
            } else {
                list = BaseDataServiceHelper.getAssistMUListResult(materialId, srcmuId, "1");
                AppCacheUtils.put("getAllMUList" + materialId + "_" + srcmuId, list);
            }
            // The same list is returned whether it came from the cache or from the fresh lookup.
            return list;

        } else {
            // The uncached path neither reads nor writes the cache.
            return BaseDataServiceHelper.getAssistMUListResult(materialId, srcmuId, "1");
        }
    }

    /**
     * 根据物料id、源单位id、目标单位id查询单位换算的分子分母<br>
     * 
     * @param materialId
     * @param srcUnit
     * @param desUnit
     * @return 返回的int[]中，第一位为分子，第二位为分母
     * 
     * 由于单位换算是有小数点精度的，不推荐使用该方法查询单位换算率，表间单位换算建议使用getDesQtyConv
     */
    @SdkDeprecated
    public static int[] getMUConvFraction(Long materialId, Long srcUnit, Long desUnit, boolean fromCache) {
        // Any missing id returns null, whereas the rate methods return 1 in this case.
        if (CommonUtils.isNull(materialId) || CommonUtils.isNull(srcUnit) || CommonUtils.isNull(desUnit)) {
            return null;
        } else if (srcUnit.equals(desUnit)) {
            // Identical units give the pair 1/1 without any lookup.
            return new int[] {1, 1};
        }

        Map<String, Integer> timelyMuConv = null;
        if (fromCache) {
            // 从本地缓存获取，整个请求都可拿到
            String cacheKey = "getMUConv_" + materialId + "_" + srcUnit + "_" + desUnit;
            Object temp = AppCacheUtils.get(cacheKey, Map.class);
            if (temp instanceof Map) {
                timelyMuConv = (Map<String, Integer>) temp;
            } else {
                DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnit, desUnit);
                if (muConv != null && muConv.isInitialized()) {
                    timelyMuConv = new HashMap<>(16);
                    timelyMuConv.put("numerator", muConv.getInt("numerator"));
                    timelyMuConv.put("denominator", muConv.getInt("denominator"));
                    AppCacheUtils.put(cacheKey, timelyMuConv);
                }
            }
        } else {
            // 从物料系统实时查询
            DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnit, desUnit);
            if (muConv != null) {
                timelyMuConv = new HashMap<>(16);
                timelyMuConv.put("numerator", muConv.getInt("numerator"));
                timelyMuConv.put("denominator", muConv.getInt("denominator"));
            }
        }

        // The pair is returned without a zero-denominator check, so a caller that divides by the
        // second element must handle zero itself.
        if (timelyMuConv != null) {
            int numerator = timelyMuConv.get("numerator");
            int denominator = timelyMuConv.get("denominator");
            return new int[] {numerator, denominator};
        }
        // Null means no conversion relation was found.
        return null;
    }

    /**
     * 校验物料行类型是否合法
     * 
     * 物料行类型的设置界面，物料相关的过滤条件对象为：物料的主版本
     * 单据设置的物料信息的过滤条件对象为：物料
     * 
     * @param material
     * @param lineType
     * @param isMaterialInfo 是否为物料信息
     * @return
     */
    public static Boolean checkLineTypeAndMaterial(DynamicObject material, DynamicObject lineType, boolean isMaterialInfo) {
        // 获取参数
        if (material != null && lineType != null) {
            // The line type has a single service attribute, and the material's multi-valued
            // service attributes must contain it.
            DynamicObject lineTypeServiceattribute = lineType.getDynamicObject("serviceattribute");
            if (lineTypeServiceattribute == null) {
                // 行类型中物料的服务属性为空时，所有物料都不符合
                return Boolean.FALSE;
            }
            DynamicObject materialmasterid = null;
            // For material-info use the material's masterid record is checked; otherwise the given
            // object is treated as the master record itself.
            if (isMaterialInfo) {
                materialmasterid = material.getDynamicObject("masterid");
            } else {
                materialmasterid = material;
            }
            if (materialmasterid != null) {
                // Collects each entry's fbasedataid_id and matches it against the line type
                // attribute's primary key with equals, so the id types must agree.
                DynamicObjectCollection materialServiceattribute =
                        materialmasterid.getDynamicObjectCollection("serviceattribute");
                // 物料的服务属性ID集合
                List<Object> ids = materialServiceattribute.stream().map(dym -> dym.get("fbasedataid_id"))
                        .collect(Collectors.toList());
                // 服务属性中存在行类型的服务属性
                if (ids.contains(lineTypeServiceattribute.getPkValue())) {
                    return Boolean.TRUE;
                }
            }
        }
        // A null material or line type, a missing master record or no matching attribute all give
        // FALSE; the boxed result is never null.
        return Boolean.FALSE;
    }

    /**
     * 获取用于过滤行类型的物料范围的参照条件<br>
     * 
     * @param billTypeId 单据类型id
     * @param bizTypeId 业务类型id
     * @param lineTypeId 行类型id
     * @param isMaterialInfo 是否为物料信息
     * @return
     */
    public static QFilter[] getQFilterByLineType(Long billTypeId, Long bizTypeId, Long lineTypeId, boolean isMaterialInfo) {
        QFilter[] resultQf = null;
        // If any of the three ids is null, the method returns null rather than an empty array.
        if (billTypeId != null && bizTypeId != null && lineTypeId != null) {
            // Passes all four arguments in this order to the getQFilterByLineType method of
            // BillTypeMaterialService through DispatchServiceHelper and casts the result to
            // QFilter[].
            resultQf = (QFilter[])DispatchServiceHelper.invokeBizService("mpscmm", "mscommon",
                    "BillTypeMaterialService", "getQFilterByLineType", new Object[] {billTypeId, bizTypeId,
                            lineTypeId, isMaterialInfo});
        }
        return resultQf;
    }

    /**
     * 根据物料id、源单位、目标单位查询单位换算率，查不到换算关系时返回null<br>
     */
    public static BigDecimal checkMUConv(Long materialId, DynamicObject srcUnit, DynamicObject desUnit, boolean fromCache) {
        int precision = 10;
        RoundingMode rounding = RoundingMode.HALF_UP;
        // Starts as null, so missing inputs, identical units, no relation or a zero denominator
        // return null where getMUConv would return 1.
        BigDecimal unitRate = null;
        if (!CommonUtils.isNull(materialId) && !CommonUtils.isNull(srcUnit) && !CommonUtils.isNull(desUnit)
                && !(srcUnit.getPkValue().equals(desUnit.getPkValue()))) {
            Map<String, Integer> timelyMuConv = null;
            if (fromCache) {
                // 从本地缓存获取，整个请求都可拿到
                String cacheKey = "getMUConv_" + materialId + "_" + srcUnit.getLong("id") + "_" + desUnit.getLong("id");
                Object temp = AppCacheUtils.get(cacheKey, Map.class);
                if (temp instanceof Map) {
                    timelyMuConv = (Map<String, Integer>) temp;
                } else {
                    DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnit.getLong("id"), desUnit.getLong("id"));
                    if (muConv != null && muConv.isInitialized()) {
                        timelyMuConv = new HashMap<>(16);
                        timelyMuConv.put("numerator", muConv.getInt("numerator"));
                        timelyMuConv.put("denominator", muConv.getInt("denominator"));
                        AppCacheUtils.put(cacheKey, timelyMuConv);
                    }
                }
            } else {
                // 从物料系统实时查询
                DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnit.getLong("id"), desUnit.getLong("id"));
                if (muConv != null) {
                    timelyMuConv = new HashMap<>(16);
                    timelyMuConv.put("numerator", muConv.getInt("numerator"));
                    timelyMuConv.put("denominator", muConv.getInt("denominator"));
                }
            }

            if (timelyMuConv != null && timelyMuConv.get("denominator") != 0) {
                BigDecimal numerator = BigDecimal.valueOf(timelyMuConv.get("numerator"));
                BigDecimal denominator = BigDecimal.valueOf(timelyMuConv.get("denominator"));
                // When a relation exists, the rate is the same 10-place half-up value that
                // getMUConv computes.
                unitRate = numerator.divide(denominator, precision, rounding);
            }
            return unitRate;
        }
        return unitRate;
    }

    /**
     * 校验单位是否是物料对应的
     * 
     * @param materialId 物料ID
     * @param baseUnitId 基本单位
     * @param unitId 单位
     * @return
     */
    public static boolean checkUnit(Long materialId, Long baseUnitId, Long unitId) {
        // The key holds only the material and base unit, so one cached unit list serves every
        // unitId checked against that pair.
        String cacheKey = "checkUnit_" + materialId + "_" + baseUnitId;
        // This method always goes through the cache and has no live-only option.
        List<Object> cache = AppCacheUtils.get(cacheKey, List.class);
        if (cache == null) {
            List<Long> unitList = BaseDataServiceHelper.getAssistMUListResult(materialId, baseUnitId, "1");
            AppCacheUtils.put(cacheKey, unitList);
            // Reads the entry back after storing it, so the comparison runs on the cached form; if
            // nothing comes back, cache stays null and the result is false.
            cache = AppCacheUtils.get(cacheKey, List.class);
        }

        if (cache != null) {
            // 有的出现int被转换的情况
            List<Object> unitIds = new ArrayList<>();
            for (int i = 0; i < cache.size(); i++) {
                Object value = cache.get(i);
                // Integer entries are widened to Long because List.contains uses equals, and
                // Integer 5 never equals Long 5; other entries are copied unchanged.
                if (value instanceof Integer) {
                    Integer integer = (Integer)cache.get(i);
                    unitIds.add(Long.valueOf(integer.longValue()));// 这里转为Long类型

                } else {
                    unitIds.add(cache.get(i));
                }
            }

            // True only when the requested unit id is among the units convertible from the base
            // unit.
            if (unitIds != null && unitIds.contains(unitId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 批量查询物料分组的所有上层分组（按长编码逐级截取）
     *
     * @param groupIds 物料分组 ID 集合
     * @return map, KEY物料分组 ID VALUE 物料分组上级 ID 集合
     */
    public static Map<Long, List<Long>> queryMaterialGroupAncestors(Set<Long> groupIds) {
        // A null or empty id set returns an immutable empty map without querying.
        if (groupIds == null || groupIds.isEmpty()) {
            return Collections.emptyMap();
        } else {
            Map<Long, List<Long>> result = new HashMap<>(groupIds.size());
            // The first query loads the long number of each requested group; ids not found are
            // absent from the result.
            DynamicObjectCollection groups =
                    QueryServiceHelper.query("bd_materialgroup", "id,longnumber", new QFilter[] {new QFilter("id", "in", groupIds)});
            Set<String> superiorLongNumbers = new HashSet<>();
            Map<Long, String> idToLongNumber = new HashMap<>(groups.size());

            for (DynamicObject group : groups) {
                Long groupId = group.getLong("id");
                String ln = group.getString("longnumber");
                // Groups with a null long number are still recorded, so they map to an empty
                // ancestor list when the second pass runs.
                idToLongNumber.put(groupId, ln);
                if (ln != null) {
                    // Strips the last '!' segment over and over and collects each prefix; for
                    // example "01!0102!010203" adds "01!0102" and then "01". The loop stops when
                    // no '!' is left or the only one is at index 0.
                    for (int idx = ln.lastIndexOf('!'); idx > 0; idx = ln.lastIndexOf('!')) {
                        ln = ln.substring(0, idx);
                        superiorLongNumbers.add(ln);
                    }
                }
            }

            // If no group has a parent prefix, the result stays empty, so every requested group is
            // absent from the map instead of mapped to an empty list.
            if (!superiorLongNumbers.isEmpty()) {
                // All collected prefixes are resolved in one query instead of one query per group.
                DynamicObjectCollection supGroups = QueryServiceHelper.query("bd_materialgroup", "id,longnumber",
                        new QFilter[] {new QFilter("longnumber", "in", superiorLongNumbers)});
                // Maps each ancestor long number back to its id for the second walk over the
                // prefixes.
                Map<String, Long> lnToId = new HashMap<>(supGroups.size());

                for (DynamicObject supGroup : supGroups) {
                    lnToId.put(supGroup.getString("longnumber"), supGroup.getLong("id"));
                }

                for (Map.Entry<Long, String> entry : idToLongNumber.entrySet()) {
                    Long id = entry.getKey();
                    String ln = entry.getValue();
                    List<Long> ancestors = new ArrayList<>();
                    if (ln != null) {
                        // Repeats the prefix walk, so ancestors come nearest first, for example
                        // [id of "01!0102", id of "01"]; prefixes with no matching group are
                        // skipped.
                        for (int idx = ln.lastIndexOf('!'); idx > 0; idx = ln.lastIndexOf('!')) {
                            ln = ln.substring(0, idx);
                            Long ancestorId = lnToId.get(ln);
                            if (ancestorId != null) {
                                ancestors.add(ancestorId);
                            }
                        }
                    }

                    result.put(id, ancestors);
                }
            }

            return result;
        }
    }
}
