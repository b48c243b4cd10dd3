/*
 * Resolves which company organisation an org belongs to on top of the platform org services, and
 * also answers permitted orgs, default orgs and departments for a user. The company lookup runs
 * through getCompanyByOrgAndCorporation: orgs with duty "10" map to themselves, the rest climb the
 * bos_org belongcorporation chain through recursionCorporationMap, and orgs without a corporation
 * go to the accounting-unit service. The single-org overload and getSettleOrg wrap that result as
 * a map or value keyed "id", while getDefaultCorporateOrg chains several lookups in a fixed order
 * of precedence. The remaining methods build OrgRelationParam objects or query user and org data,
 * and share no state except an optional page cache passed in by the caller.
 */
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;

public class OrgHelper {
    /**
     * Used only by getDefaultCorporateOrg, to log which ids each of its stages resolved.
     */
    private static final Log logger = LogFactory.getLog(OrgHelper.class);

    /**
     * The returned map holds key "id" only when a positive company id was found; otherwise it is
     * empty, never null.
     */
    public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean isBizUnit, Boolean isSearchUpward) {
        return getCompanyByOrgAndCorporation(orgId, isBizUnit, isSearchUpward);
    }

    public static Map<String, Object> getCompanyByOrgAndCorporation(Long orgId, Boolean isBizUnit, Boolean isSearchUpward) {
        // The list is local, so the ids that the list overload removes from it do not affect the
        // caller.
        List<Long> orgIds = new ArrayList<>(1);
        orgIds.add(orgId);
        Map<String, Object> param = new HashMap<>();
        param.put("isBizUnit", isBizUnit);
        param.put("isSearchUpward", isSearchUpward);
        Map<Long, Long> result = getCompanyByOrgAndCorporation(orgIds, param);
        Map<String, Object> idResult = new HashMap<>();
        // Example: a result of {100: 200} for orgId 100 gives {"id": 200}, while a missing entry
        // or a value of 0 gives an empty map.
        if (result.size() > 0 && result.get(orgId) != null && result.get(orgId) > 0L) {
            idResult.put("id", result.get(orgId));
        }

        return idResult;
    }

    public static Map<Long, Long> getCompanyByOrgAndCorporation(List<Long> orgIds, Map<String, Object> params) {
        // A null params map or a missing key falls back to isBizUnit false and isSearchUpward
        // true.
        boolean isBizUnit = params != null && params.get("isBizUnit") != null ? (Boolean)params.get("isBizUnit") : false;
        boolean isSearchUpward = params != null && params.get("isSearchUpward") != null ? (Boolean)params.get("isSearchUpward") : true;
        MainEntityType bosOrgEntity = EntityMetadataCache.getDataEntityType("bos_org");
        // When the bos_org metadata has no belongcorporation field, every id goes straight to the
        // accounting-unit lookup.
        if (!bosOrgEntity.getAllFields().containsKey("belongcorporation")) {
            return getAccountUnitHistoryLogic(orgIds, isBizUnit, isSearchUpward);
        } else {
            Map<Long, Long> companyResult = new HashMap<>();
            // Orgs that already carry duty "10" are their own company; they are removed from the
            // caller's list, so callers must pass a mutable list and must not expect it to stay
            // unchanged.
            List<Long> currentAccountIDs = OrgUnitServiceHelper.filterOrgDuty(orgIds, "10");
            orgIds.removeAll(currentAccountIDs);
            currentAccountIDs.forEach(s -> companyResult.put(s, s));
            if (orgIds.size() > 0) {
                Set<Long> hasCorporationList = new HashSet<>();
                Set<Long> noCorporationList = new HashSet<>();
                Map<Long, Set<Long>> corporationMapOrg = new HashMap<>();
                // Only the ids without duty "10" are queried here, for their belongcorporation.
                QFilter[] qFilters = new QFilter("id", "in", orgIds).toArray();
                try (DataSet orgSets = QueryServiceHelper.queryDataSet("getCompanyByOrgAndCorporation", "bos_org", "id,belongcorporation", qFilters, null)) {
                    Iterator<Row> rowIterator = orgSets.iterator();

                    while(rowIterator.hasNext()) {
                        Row row = rowIterator.next();
                        Long id = row.getLong("id");
                        Long belongcorporationID = row.getLong("belongcorporation");
                        // Orgs are grouped under their corporation id, so one upward walk serves
                        // every org sharing that corporation; a null or non-positive value sends
                        // the org to the fallback instead.
                        if (belongcorporationID != null && belongcorporationID > 0L) {
                            hasCorporationList.add(belongcorporationID);
                            Set<Long> idList = corporationMapOrg.computeIfAbsent(belongcorporationID, s -> new HashSet<>());
                            idList.add(id);
                        } else {
                            noCorporationList.add(id);
                        }
                    }
                }

                // After the walk, each key left in corporationMapOrg is the company for every org
                // in its set; for example {C: {A, B}} yields A→C and B→C.
                recursionCorporationMap(hasCorporationList, corporationMapOrg, 0);
                corporationMapOrg.forEach((corporationID, idList) -> idList.forEach(s -> companyResult.put(s, corporationID)));
                if (noCorporationList.size() > 0) {
                    // Orgs without a corporation are resolved by the accounting-unit service, and
                    // their results are merged into the same map.
                    companyResult.putAll(getAccountUnitHistoryLogic(new ArrayList<>(noCorporationList), isBizUnit, isSearchUpward));
                }
            }

            return companyResult;
        }
    }

    private static Map<Long, Long> getAccountUnitHistoryLogic(List<Long> noCorporationList, Boolean isBizUnit, Boolean isSearchUpward) {
        Map<Long, Long> companyResult = new HashMap<>();
        // The platform service takes the numeric argument 15L together with the same isBizUnit and
        // isSearchUpward flags the caller chose.
        Map<Long, Map<String, Object>> accountingCompanyMapResult = OrgUnitServiceHelper.getAccountingBizUnit(15L, noCorporationList, isBizUnit, isSearchUpward);
        accountingCompanyMapResult.forEach((orgID, orgIDToCompanyMap) -> {
            if (orgIDToCompanyMap != null && orgIDToCompanyMap.get("id") != null) {
                // Only entries with a non-null "id" are copied, so orgs the service cannot resolve
                // are simply absent from the result.
                companyResult.put(orgID, (Long)orgIDToCompanyMap.get("id"));
            }

        });
        return companyResult;
    }

    // Follows the belongcorporation chain upward, at most 10 levels deep
    private static void recursionCorporationMap(Set<Long> corporationList, Map<Long, Set<Long>> corporationMapOrg, int level) {
        // Keys of corporationMapOrg are pending corporation ids and their values are the original
        // org ids; at each level, keys with duty "10" are final and are dropped from the work set,
        // and the others are replaced by their own belongcorporation.
        if (corporationList.size() > 0) {
            ++level;
            // Once the depth passes 10, no further lookup happens and any keys still pending stay
            // in the map, so the caller reports them as the company.
            if (level <= 10) {
                List<Long> corporationAccountIDs = OrgUnitServiceHelper.filterOrgDuty(new ArrayList<>(corporationList), "10");
                // This mutates the set the caller passed in, which at every level is a fresh set
                // built by the previous call.
                corporationList.removeAll(corporationAccountIDs);
                if (corporationList.size() > 0) {
                    Set<Long> hasCorporationList = new HashSet<>();
                    QFilter[] qFilters = new QFilter("id", "in", corporationList).toArray();
                    try (DataSet orgSets = QueryServiceHelper.queryDataSet("getCompanyByOrgAndCorporation", "bos_org", "id,belongcorporation", qFilters, null)) {
                        Iterator<Row> rowIterator = orgSets.iterator();

                        while(rowIterator.hasNext()) {
                            Row row = rowIterator.next();
                            Long id = row.getLong("id");
                            Long belongcorporationID = row.getLong("belongcorporation");
                            // A missing, non-positive or self-referencing parent ends that chain,
                            // and the entry is removed, so its orgs receive no company at all and
                            // do not reach the accounting-unit fallback.
                            if (belongcorporationID != null && belongcorporationID > 0L && !id.equals(belongcorporationID)) {
                                hasCorporationList.add(belongcorporationID);
                                Set<Long> idList = corporationMapOrg.computeIfAbsent(belongcorporationID, s -> new HashSet<>());
                                // The org set moves up one level; for example {C: {A, B}} with C's
                                // parent D becomes {D: {A, B}}, and chains that meet at the same
                                // parent merge into one set.
                                Set<Long> transferIDs = corporationMapOrg.remove(id);
                                if (transferIDs != null) {
                                    idList.addAll(transferIDs);
                                }
                            } else {
                                corporationMapOrg.remove(id);
                            }
                        }
                    }

                    if (hasCorporationList.size() > 0) {
                        recursionCorporationMap(hasCorporationList, corporationMapOrg, level);
                    }
                }
            }

        }
    }

    public static Long getToOrg(String fromOrgType, String toOrgType, Long fromOrgId, boolean isIncludeFromOrgSelf) {
        return OrgUnitServiceHelper.getToOrg(fromOrgType, toOrgType, fromOrgId, isIncludeFromOrgSelf);
    }

    public static List<Long> getAllToOrg(String fromOrgType, String toOrgType, Long fromOrgId, boolean isIncludeFromOrgSelf) {
        return OrgUnitServiceHelper.getAllToOrg(fromOrgType, toOrgType, fromOrgId, isIncludeFromOrgSelf);
    }

    /**
     * Returns false when no permission list is available as well as when orgId is not in it.
     */
    public static boolean checkHasPermissionOrg(String entityName, String orgViewType, Long orgId, Long userID) {
        List<Long> orgs = getHasPermissionOrgs(entityName, orgViewType, userID);
        return orgs != null && orgs.contains(orgId);
    }

    public static List<Long> getHasPermissionOrgs(String entityName, String orgViewType, Long userID) {
        // When CommonUtils.isNull flags userID, the current user's permissions are checked
        // instead.
        if (CommonUtils.isNull(userID)) {
            userID = UserServiceHelper.getCurrentUserId();
        }

        List<Map<String, String>> hasPermissionOrgs = OrgViewServiceHelper.getAllPermissionOrgs(userID, entityName, orgViewType);
        // A null return here means the list was flagged by CommonUtils.isNull, and callers tell
        // that apart from an empty list.
        if (CommonUtils.isNull(hasPermissionOrgs)) {
            return null;
        } else {
            List<Long> orgs = new ArrayList<>(hasPermissionOrgs.size());
            Iterator<Map<String, String>> orgIterator = hasPermissionOrgs.iterator();

            while(orgIterator.hasNext()) {
                Map<String, String> tempOrg = orgIterator.next();
                // Each "id" is stored as a string; Long.valueOf throws NumberFormatException on
                // text that is not numeric.
                orgs.add(Long.valueOf(tempOrg.get("id")));
            }

            return orgs;
        }
    }

    public static Long getDefaultOrg(String entityName, String orgViewType, Long userID) {
        // The org of the current request is preferred when the user has permission on it.
        long orgId = RequestContext.get().getOrgId();
        List<Long> orgs = getHasPermissionOrgs(entityName, orgViewType, userID);
        if (orgs == null) {
            return null;
        } else {
            // Example: request org 7 with permitted orgs [3, 7] gives 7, while permitted orgs [3,
            // 5] give 3.
            return orgs.contains(orgId) ? orgId : orgs.get(0);
        }
    }

    public static Map<String, Object> getOrgRelation(Long orgId, String fromViewType, String toViewType, String getDirectOrgType) {
        // A null orgId returns null without calling the org service.
        if (orgId == null) {
            return null;
        } else {
            OrgRelationParam orgRelationParam = buildOrgRelationParam(orgId, fromViewType, toViewType, getDirectOrgType);
            return OrgUnitServiceHelper.getOrgRelation(orgRelationParam);
        }
    }

    public static List<Long> getOrgRelationIncludeSelf(Long orgId, String fromViewType, String toViewType, String getDirectOrgType) {
        if (orgId == null) {
            return null;
        } else {
            List<Long> orgIds = new ArrayList<>(8);
            OrgRelationParam orgRelationParam = buildOrgRelationParam(orgId, fromViewType, toViewType, getDirectOrgType);
            Map<String, Object> orgRelation = OrgUnitServiceHelper.getOrgRelation(orgRelationParam);
            if (orgRelation != null) {
                // The relation map is expected to hold the related ids as a List<Long> under
                // "orgId".
                orgIds.addAll((List<Long>) orgRelation.get("orgId"));
            }

            // The direction picks which view orgId itself must support: "toorg" checks toViewType,
            // "fromorg" checks fromViewType, and any other value leaves it null.
            String targetViewType = null;
            if ("toorg".equals(getDirectOrgType)) {
                targetViewType = toViewType;
            }

            if ("fromorg".equals(getDirectOrgType)) {
                targetViewType = fromViewType;
            }

            // orgId is appended only when at least one related org was found and the function
            // check passes.
            if (orgIds.size() > 0 && OrgUnitServiceHelper.checkOrgFunction(orgId, targetViewType)) {
                orgIds.add(orgId);
            }

            return orgIds;
        }
    }

    private static OrgRelationParam buildOrgRelationParam(Long orgId, String fromViewType, String toViewType, String getDirectOrgType) {
        OrgRelationParam param = new OrgRelationParam();
        param.setOrgId(orgId);
        param.setFromViewType(fromViewType);
        param.setToViewType(toViewType);
        param.setDirectViewType(getDirectOrgType);
        return param;
    }

    public static Long getDefaultDepartment(Long userID) {
        return UserServiceHelper.getUserMainOrgId(userID);
    }

    public static DynamicObject getDefaultDepartmentObject(Long userID) {
        Long deptID = UserServiceHelper.getUserMainOrgId(userID);
        // The department is loaded as a bos_org object through the cache.
        return BusinessDataServiceHelper.loadSingleFromCache(deptID, "bos_org");
    }

    public static DynamicObject getDefaultDepartmentObject() {
        Long userId = UserServiceHelper.getCurrentUserId();
        // A null or zero current user gives null without any lookup.
        return userId != null && !userId.equals(0L) ? getDefaultDepartmentObject(userId) : null;
    }

    public static boolean checkDepartment(Long orgId, Long userID, Long deptId) {
        if (orgId == null) {
            return false;
        } else {
            List<Long> deptIDs = getAllDefaultDepartment(orgId, userID);
            // The department must be among the user's allowed departments and also not frozen.
            return deptIDs != null && deptIDs.contains(deptId) && !checkDepartmentIsfreeze(deptId);
        }
    }

    public static List<Long> getAllDefaultDepartment(Long orgId, Long userID) {
        // Collects every org of type "01" under orgId of type "15", including orgId itself.
        List<Long> deptIDs = getAllToOrg("15", "01", orgId, true);
        if (deptIDs != null && userID != null) {
            Long deptID = UserServiceHelper.getUserMainOrgId(userID);
            // The user's main org is appended even if it is already listed, so it may appear
            // twice; nothing is added when the lookup returned null.
            deptIDs.add(deptID);
        }

        return deptIDs;
    }

    public static Boolean checkDepartmentIsfreeze(Long deptId) {
        if (deptId == null) {
            return Boolean.FALSE;
        } else {
            Boolean result = Boolean.FALSE;
            // The lookup seeks a bos_org_structure row for this org with isfreeze "0" and view 1;
            // finding none counts as frozen, so an org missing from that view also reports TRUE.
            QFilter idQFilter = new QFilter("org", "=", deptId);
            QFilter isFreezeQFilter = new QFilter("isfreeze", "=", "0");
            QFilter viewQFilter = new QFilter("view", "=", 1);
            DynamicObject dept = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", "id,org,isfreeze", new QFilter[]{idQFilter, isFreezeQFilter, viewQFilter});
            if (dept == null) {
                result = Boolean.TRUE;
            }

            return result;
        }
    }

    public static Long getSettleOrg(Long orgId) {
        Long settleOrgId = null;
        if (orgId != null) {
            // Same flags as the single-org company lookup: isBizUnit false, searching upward.
            Map<String, Object> map = getCompanyByOrgAndCorporation(orgId, Boolean.FALSE, Boolean.TRUE);
            if (map != null && map.get("id") != null) {
                settleOrgId = (Long)map.get("id");
                return settleOrgId;
            }
        }

        return settleOrgId;
    }

    public static Long getSettleOrg(Long orgId, IPageCache pageCache) {
        if (orgId != null) {
            // The cache key joins the id and a suffix; for example, org 100 uses "100settleorg"
            // with the id stored as text, and pageCache must be non-null whenever orgId is.
            String settleOrgValue = pageCache.get(orgId + "settleorg");
            if (StringUtils.isNotBlank(settleOrgValue)) {
                return Long.valueOf(settleOrgValue);
            }

            Map<String, Object> map = getCompanyByOrgAndCorporation(orgId, Boolean.FALSE, Boolean.TRUE);
            if (map != null && map.get("id") != null) {
                Long settleOrgId = (Long)map.get("id");
                // Only successful lookups are cached, so an org with no settle org is looked up
                // again on every call.
                pageCache.put(orgId + "settleorg", settleOrgId.toString());
                return settleOrgId;
            }
        }

        return null;
    }

    public static Long getOrgForFormDefValue(Long orgId, String fromViewType, String toViewType, String getDirectOrgType) {
        if (orgId == null) {
            return null;
        } else {
            OrgRelationParam orgRelationParam = buildOrgRelationParam(orgId, fromViewType, toViewType, getDirectOrgType);
            return OrgUnitServiceHelper.getOrgForFormDefValue(orgRelationParam);
        }
    }

    public static DynamicObject getOrgForFormDefObjValue(Long orgId, String fromViewType, String toViewType, String getDirectOrgType) {
        if (orgId == null) {
            return null;
        } else {
            OrgRelationParam orgRelationParam = buildOrgRelationParam(orgId, fromViewType, toViewType, getDirectOrgType);
            Long defaultOrgId = OrgUnitServiceHelper.getOrgForFormDefValue(orgRelationParam);
            // A null or zero default id returns null instead of loading an object.
            return defaultOrgId != null && !defaultOrgId.equals(0L) ? BusinessDataServiceHelper.loadSingleFromCache(defaultOrgId, "bos_org") : null;
        }
    }

    /**
     * Each id passes through up to five stages in order; once an id is resolved it is removed from
     * orgIds, so the caller's list must be mutable and ends up holding only the ids that reached
     * the last stage.
     */
    public static Map<Long, Long> getDefaultCorporateOrg(List<Long> orgIds, String fromViewType, String toViewType, String getDirectOrgType) {
        Map<Long, Long> result = new HashMap<>(16);
        Map<Long, Map<String, Object>> accountingBizUnit = OrgUnitServiceHelper.getAccountingBizUnit(15L, orgIds, false, true);
        List<Long> logOrgIds = new ArrayList<>(16);
        Iterator<Long> iterator = orgIds.iterator();

        Long orgId;
        while(iterator.hasNext()) {
            orgId = iterator.next();
            Map<String, Object> companyByOrg = accountingBizUnit.get(orgId);
            // Stage one: an org that is its own accounting unit maps to itself, for example org 5
            // with accounting unit 5 gives {5: 5}.
            if (companyByOrg != null && !companyByOrg.isEmpty()) {
                Long companyId = (Long)companyByOrg.get("id");
                if (companyId != null && companyId.equals(orgId)) {
                    result.put(orgId, orgId);
                    iterator.remove();
                    logOrgIds.add(orgId);
                }
            }
        }

        logger.info("取自身的orgIds:{}", Arrays.toString(logOrgIds.toArray()));
        // logOrgIds is cleared after each log, so every log line lists only the ids that stage
        // resolved.
        logOrgIds.clear();
        if (!orgIds.isEmpty()) {
            OrgRelationParam param = new OrgRelationParam();
            param.setOrgIds(orgIds);
            param.setFromViewType(fromViewType);
            param.setToViewType(toViewType);
            param.setDirectViewType(getDirectOrgType);
            Map<Long, Map<Long, Map<String, Object>>> multiOrgRelation = OrgUnitServiceHelper.getMultiOrgRelation(param);
            iterator = orgIds.iterator();

            while(iterator.hasNext()) {
                orgId = iterator.next();
                Map<Long, Map<String, Object>> orgRelation = multiOrgRelation.get(orgId);
                if (orgRelation != null && !orgRelation.isEmpty()) {
                    // Stage two takes the first key the relation map's iterator yields as the
                    // company.
                    Long companyId = orgRelation.keySet().iterator().next();
                    if (companyId != null) {
                        result.put(orgId, companyId);
                        logOrgIds.add(orgId);
                        iterator.remove();
                    }
                }
            }
        }

        logger.info("取委托关系的orgIds:{}", Arrays.toString(logOrgIds.toArray()));
        logOrgIds.clear();
        if (!orgIds.isEmpty()) {
            // The empty map selects the defaults isBizUnit false and isSearchUpward true. The call
            // gets a copy, because it removes duty-"10" ids from its list, and the loop below must
            // still see them.
            Map<Long, Long> companyByOrgAndCorporation = getCompanyByOrgAndCorporation(new ArrayList<>(orgIds), new HashMap<>(0));
            iterator = orgIds.iterator();

            while(iterator.hasNext()) {
                orgId = iterator.next();
                Long corporateOrgId = companyByOrgAndCorporation.get(orgId);
                if (corporateOrgId != null) {
                    result.put(orgId, corporateOrgId);
                    logOrgIds.add(orgId);
                    iterator.remove();
                }
            }
        }

        logger.info("取法人组织的orgIds:{}", Arrays.toString(logOrgIds.toArray()));
        logOrgIds.clear();
        if (!orgIds.isEmpty()) {
            iterator = orgIds.iterator();

            while(iterator.hasNext()) {
                orgId = iterator.next();
                // Stage four reuses the accounting-unit result from the start of the method, now
                // accepting a unit that differs from the org itself.
                Map<String, Object> companyByOrg = accountingBizUnit.get(orgId);
                if (companyByOrg != null && !companyByOrg.isEmpty()) {
                    Long companyId = (Long)companyByOrg.get("id");
                    if (companyId != null) {
                        result.put(orgId, companyId);
                        logOrgIds.add(orgId);
                        iterator.remove();
                    }
                }
            }
        }

        logger.info("取上级核算组织的orgIds:{}", Arrays.toString(logOrgIds.toArray()));
        logOrgIds.clear();
        if (!orgIds.isEmpty()) {
            Iterator<Long> remainingIterator = orgIds.iterator();

            // Stage five maps any id still unresolved to itself, so every input id gets an entry
            // in the result; these ids are not removed from orgIds.
            while(remainingIterator.hasNext()) {
                Long remainingOrgId = remainingIterator.next();
                result.put(remainingOrgId, remainingOrgId);
                logOrgIds.add(remainingOrgId);
            }
        }

        logger.info("取自身的orgIds:{}", Arrays.toString(logOrgIds.toArray()));
        logOrgIds.clear();
        return result;
    }
}
