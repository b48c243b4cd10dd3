/*
 * Decides which entry rows of a receipt or payment bill must have their dimension fields locked,
 * and then locks them in the form. resolveContractLock follows each entry row's link rows back to
 * source bills of the contract entity, then loads those contracts in one query and reports the
 * rows tied to contracts that carry a dimension value. lockDimensionFieldsByRow then disables the
 * dimension fields on exactly those row indexes. getDimensionFields supplies the entry-to-fields
 * map that both steps take as input, reading it from the page cache when present and otherwise
 * calling a remote business service.
 */
package kd.mpscmm.msbd.business.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 收付款维度字段锁定工具类
 * <ul>
 *   <li>{@link #resolveContractLock} — 通过合同反查 LK，收集需要锁定的分录行号</li>
 *   <li>{@link #lockDimensionFieldsByRow} — 按行粒度锁定维度字段（{@code setEnable}）</li>
 *   <li>{@link #getDimensionFields} — 缓存化获取维度字段映射</li>
 * </ul>
 */
public class RecPayDimHelper {

    private static final Log logger = LogFactory.getLog(RecPayDimHelper.class);

    /**
     * Combined with the entity number and dimension id to form a per-page cache key in
     * getDimensionFields.
     */
    private static final String CACHE_KEY_DIM_FIELDS_PREFIX = "recpay_dimfields_";
    private static final String FIELD_CONM_PROP = "conmprop";
    /**
     * A contract whose conmprop holds this value makes resolveContractLock return FRAME_CONTRACT.
     */
    private static final String FRAME_CONTRACT_PROP = "A";
    /**
     * App, service and class names passed to DispatchServiceHelper.invokeBizService when the field
     * map is not yet cached.
     */
    private static final String SERVICE_APP = "bd";
    private static final String SERVICE_NAME = "sbd";
    private static final String SERVICE_CLASS = "RecPayDimensionService";

    /**
     * 合同锁定分析结果枚举
     */
    public enum ContractLockResult {
        /** 无合同 LK 关联，不锁 */
        NONE,
        /** 框架合同，不锁 */
        FRAME_CONTRACT,
        /** 普通合同，有维度值的合同对应行需锁定 */
        NORMAL_CONTRACT
    }

    // ==================== 核心工具方法 ====================

    /**
     * 分析单据关联的合同是否为普通合同（非框架合同），
     * 并收集需要被锁定的分录行号。
     * <p>
     * 流程：
     * <ol>
     *   <li>遍历所有传入的分录字段，通过 EntityMetadataCache 查找对应的 LK</li>
     *   <li>从 LK 中收集合同 sbillid → 分录行号的映射</li>
     *   <li>批量查询合同的 conmprop 与维度字段</li>
     *   <li>若存在框架合同直接返回；合同维度字段有值 → 将对应的行号加入 lockedRowsByEntry</li>
     * </ol>
     *
     * @param bill           单据数据包
     * @param entityName     单据实体编码
     * @param contractEntity 合同单据编码
     * @param dimensionFields 分录维度字段映射（key=分录标识, value=字段名集合）
     * @param dimIdField     合同上的维度值字段名
     * @param lockedRowsByEntry 输出参数：需要锁定的分录行号收集容器
     * @return 合同锁定分析结果
     */
    public static ContractLockResult resolveContractLock(DynamicObject bill, String entityName,
                                                         String contractEntity,
                                                         Map<String, LinkedHashSet<String>> dimensionFields,
                                                         String dimIdField,
                                                         Map<String, Set<Integer>> lockedRowsByEntry) {
        // Maps contract bill id to entry key to row indexes, so each contract's rows can be added
        // to the output only if that contract has a dimension value.
        Map<Long, Map<String, Set<Integer>>> contractToLockedRows = new HashMap<>(8);
        // Remembers the entity number for each source table id within this call, so each table
        // definition is loaded at most once.
        Map<Long, String> tableIdToEntity = new HashMap<>(4);

        // Step 1: 遍历分录字段，收集 LK stableid/sbillid → 分录行号
        for (String entryKey : dimensionFields.keySet()) {
            // Entries that have no link entry cannot trace a source bill and are skipped.
            String lkKey = findLinkEntryKey(entityName, entryKey);
            if (lkKey == null) {
                continue;
            }
            String sTableIdKey = buildLkFieldKey(lkKey, "stableid");
            String sBillIdKey = buildLkFieldKey(lkKey, "sbillid");

            DynamicObjectCollection entryRows = bill.getDynamicObjectCollection(entryKey);
            if (entryRows == null || entryRows.isEmpty()) {
                continue;
            }

            // The row position i is recorded, not a row id, because lockDimensionFieldsByRow later
            // passes it straight to setEnable as a grid row index.
            for (int i = 0; i < entryRows.size(); i++) {
                DynamicObjectCollection lkRows = entryRows.get(i).getDynamicObjectCollection(lkKey);
                if (lkRows == null || lkRows.isEmpty()) {
                    continue;
                }
                for (DynamicObject lkRow : lkRows) {
                    long tableId = lkRow.getLong(sTableIdKey);
                    // A zero source table id carries no source reference.
                    if (tableId == 0) {
                        continue;
                    }
                    // A missing table definition is stored as an empty entity number, so it is not
                    // loaded again within this call.
                    String srcEntity = tableIdToEntity.computeIfAbsent(tableId, id -> {
                        TableDefine td = EntityMetadataCache.loadTableDefine(id);
                        return td == null ? "" : td.getEntityNumber();
                    });
                    if (!contractEntity.equals(srcEntity)) {
                        continue;
                    }
                    // Example: rows 0 and 2 of entry "e" linking to contract 100 give {100: {e:
                    // {0, 2}}}.
                    long contractBillId = lkRow.getLong(sBillIdKey);
                    contractToLockedRows
                            .computeIfAbsent(contractBillId, k -> new HashMap<>(4))
                            .computeIfAbsent(entryKey, k -> new HashSet<>())
                            .add(i);
                }
            }
        }

        // Returning here avoids the contract query when no row links to the contract entity.
        // Otherwise the contracts are then loaded in one query by id, reading conmprop and
        // dimIdField.
        if (contractToLockedRows.isEmpty()) {
            return ContractLockResult.NONE;
        }

        // Step 2: 批量查合同 conmprop + dimIdField
        DynamicObjectCollection contracts = QueryServiceHelper.query(
                contractEntity,
                "id," + FIELD_CONM_PROP + "," + dimIdField,
                new QFilter[]{new QFilter("id", QCP.in, contractToLockedRows.keySet())});

        for (DynamicObject contract : contracts) {
            // Returns at the first frame contract met in query order. Rows already added to
            // lockedRowsByEntry from contracts earlier in the loop stay there.
            if (FRAME_CONTRACT_PROP.equals(contract.getString(FIELD_CONM_PROP))) {
                return ContractLockResult.FRAME_CONTRACT;
            }
            long dimId = contract.getLong(dimIdField);
            // Only contracts with a non-zero dimension value lock their linked rows.
            if (dimId != 0) {
                long contractId = contract.getLong("id");
                Map<String, Set<Integer>> rows = contractToLockedRows.get(contractId);
                if (rows != null) {
                    rows.forEach((k, v) -> lockedRowsByEntry.computeIfAbsent(k, x -> new HashSet<>()).addAll(v));
                }
            }
        }

        // Returned once any contract link was found, even if no contract had a dimension value and
        // lockedRowsByEntry was left unchanged.
        return ContractLockResult.NORMAL_CONTRACT;
    }

    /**
     * 根据分录标识在 EntityMetadataCache 中反查对应的 LK 实体名。
     * <p>
     * 通过遍历所有 {@link LinkEntryType}，找到 parent.name = entryKey 且
     * parent 不是 MainEntityType 的那个。
     *
     * @param entityName 单据实体编码
     * @param entryKey  分录标识
     * @return LK 分录实体名，找不到返回 null
     */
    private static String findLinkEntryKey(String entityName, String entryKey) {
        // An unknown entity gives null, which makes the caller skip the entry.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityName);
        if (mainType == null) {
            return null;
        }
        for (EntityType entity : mainType.getAllEntities().values()) {
            if (!(entity instanceof LinkEntryType)) {
                continue;
            }
            // Link entries attached directly to the bill header are skipped, so only link entries
            // that sit under an entry are matched.
            if (entity.getParent() instanceof MainEntityType) {
                continue;
            }
            // The first match in the order of getAllEntities wins.
            if (entryKey.equals(entity.getParent().getName())) {
                return entity.getName();
            }
        }
        return null;
    }

    /**
     * 构建 LK 字段 key。
     * 格式：{@code ${lkKey}_${suffix}}
     *
     * @param lkKey   LK 分录实体名
     * @param suffix  字段后缀（stableid / sbillid）
     * @return 字段 key
     */
    public static String buildLkFieldKey(String lkKey, String suffix) {
        // Example: lkKey "e_lk" with suffix "sbillid" gives "e_lk_sbillid".
        return lkKey + "_" + suffix;
    }

    /**
     * 按行粒度锁定指定分录字段的编辑权限。
     *
     * @param dimensionFields   分录维度字段映射
     * @param lockedRowsByEntry 分录 → 需锁定的行号集合
     * @param view              表单视图
     */
    public static void lockDimensionFieldsByRow(Map<String, LinkedHashSet<String>> dimensionFields,
                                                Map<String, Set<Integer>> lockedRowsByEntry,
                                                IFormView view) {
        for (Map.Entry<String, LinkedHashSet<String>> entry : dimensionFields.entrySet()) {
            String entryKey = entry.getKey();
            Collection<String> fields = entry.getValue();
            Collection<Integer> lockedRows = lockedRowsByEntry.get(entryKey);
            // An entry is left untouched unless it has both fields to lock and rows to lock.
            if (fields == null || fields.isEmpty() || lockedRows == null || lockedRows.isEmpty()) {
                continue;
            }
            EntryGrid entryGrid = view.getControl(entryKey);
            if (entryGrid == null) {
                // A missing grid control is only logged, so other entries are still processed.
                logger.warn("分录控件不存在: {}", entryKey);
                continue;
            }
            Set<String> fieldNames = new HashSet<>(fields.size());
            for (String fieldPath : fields) {
                // Using a set here makes "entry.f" and "f" collapse into one field name.
                String fieldName = extractFieldName(fieldPath);
                if (fieldName != null) {
                    fieldNames.add(fieldName);
                }
            }
            if (fieldNames.isEmpty()) {
                continue;
            }
            // Each row in the set is disabled separately, and only the named fields are disabled
            // on that row.
            for (Integer row : lockedRows) {
                view.setEnable(Boolean.FALSE, row, fieldNames.toArray(new String[0]));
            }
        }
    }

    /**
     * 从字段路径中提取纯字段名。
     * <p>例: {@code reclockentry.reclock_contract_dim} → {@code reclock_contract_dim}</p>
     *
     * @param fieldPath 字段路径（可能包含分录前缀）
     * @return 纯字段名
     */
    private static String extractFieldName(String fieldPath) {
        // A null or empty path returns null, and the caller drops it.
        if (fieldPath == null || fieldPath.isEmpty()) {
            return null;
        }
        int dotIndex = fieldPath.indexOf('.');
        // Only the first dot counts: "a.b" gives "b" and "a.b.c" gives "b.c", while ".b" and "a."
        // have the dot at an edge and come back unchanged.
        if (dotIndex > 0 && dotIndex < fieldPath.length() - 1) {
            return fieldPath.substring(dotIndex + 1);
        }
        return fieldPath;
    }

    /**
     * 获取收付款维度字段映射（优先使用缓存，缓存未命中时调用业务服务）。
     *
     * @param entityNumber 单据实体编码
     * @param dimensionId  维度 ID
     * @param pageCache    页面缓存对象
     * @return 维度字段映射
     */
    @SuppressWarnings("unchecked")
    public static Map<String, LinkedHashSet<String>> getDimensionFields(String entityNumber,
                                                                         Long dimensionId,
                                                                         IPageCache pageCache) {
        // Example: entity "x" and dimension 5 give "recpay_dimfields_x_5"; a null dimension id
        // becomes the text "null" in the key.
        String cacheKey = CACHE_KEY_DIM_FIELDS_PREFIX + entityNumber + "_" + dimensionId;
        String cached = pageCache.get(cacheKey);
        if (cached != null) {
            // The cached JSON is read as lists, which are wrapped in LinkedHashSet so the declared
            // type is returned and field order is kept.
            Map<String, List<String>> raw = SerializationUtils.fromJsonString(cached, Map.class);
            Map<String, LinkedHashSet<String>> result = new LinkedHashMap<>(raw.size());
            raw.forEach((k, v) -> result.put(k, new LinkedHashSet<>(v)));
            return result;
        }
        try {
            Map<String, LinkedHashSet<String>> result = (Map<String, LinkedHashSet<String>>)
                    DispatchServiceHelper.invokeBizService(SERVICE_APP, SERVICE_NAME, SERVICE_CLASS,
                            "getRecPayDimensionFields", new Object[]{entityNumber, dimensionId});
            // A null result is not cached, so the next call asks the service again.
            if (result != null) {
                pageCache.put(cacheKey, SerializationUtils.toJsonString(result));
            }
            return result;
        } catch (Exception e) {
            // Failures are logged and turned into null, so callers must handle a null map before
            // iterating it.
            logger.error("获取维度字段失败: entityNumber={}, dimensionId={}", entityNumber, dimensionId, e);
            return null;
        }
    }

}
