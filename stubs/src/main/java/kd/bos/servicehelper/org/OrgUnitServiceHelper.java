// Stand-in for the host platform: org services answering from bos_org (duties, functions, parent, accounting flag) and bos_org_biz_relation rows.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;

public class OrgUnitServiceHelper {
    private static DynamicObject org(Long id) {
        return id == null ? null : DataStore.get().find("bos_org", id);
    }

    private static boolean has(DynamicObject org, String field, String code) {
        return org != null && code != null && org.getString(field) != null
                && Arrays.asList(org.getString(field).split(",")).contains(code);
    }

    /** The orgs that carry the duty (duties holds codes such as 10 for a legal entity). */
    public static List<Long> filterOrgDuty(List<Long> orgIds, String duty) {
        List<Long> result = new ArrayList<>();
        for (Long id : orgIds) {
            if (has(org(id), "duties", duty)) {
                result.add(id);
            }
        }
        return result;
    }

    public static boolean checkOrgFunction(Long orgId, String viewType) {
        return has(org(orgId), "functions", viewType);
    }

    /** For each org, its accounting unit: the org itself when it is one, else (upward) the nearest parent that is. */
    public static Map<Long, Map<String, Object>> getAccountingBizUnit(Long viewType, List<Long> orgIds,
            Boolean isBizUnit, Boolean isSearchUpward) {
        Map<Long, Map<String, Object>> result = new LinkedHashMap<>();
        for (Long id : orgIds) {
            DynamicObject current = org(id);
            int depth = 0;
            while (current != null && !current.getBoolean("fisaccounting") && Boolean.TRUE.equals(isSearchUpward)
                    && depth++ < 20) {
                current = current.getDynamicObject("parent");
            }
            Map<String, Object> unit = new HashMap<>();
            if (current != null && current.getBoolean("fisaccounting")) {
                unit.put("id", current.getPkValue());
                unit.put("number", current.getString("number"));
            }
            result.put(id, unit);
        }
        return result;
    }

    private static List<DynamicObject> relations(Long orgId, String fromViewType, String toViewType, boolean toOrg) {
        return DataStore.get().query("bos_org_biz_relation", new QFilter[] {
                new QFilter(toOrg ? "fromorg" : "toorg", "=", orgId),
                new QFilter("fromviewtype", "=", fromViewType), new QFilter("toviewtype", "=", toViewType)});
    }

    /** "orgId": the related orgs; "data": each with its isDefault flag. */
    public static Map<String, Object> getOrgRelation(OrgRelationParam param) {
        boolean toOrg = !"fromorg".equals(param.getDirectViewType());
        List<Long> ids = new ArrayList<>();
        List<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject rel : relations(param.getOrgId(), param.getFromViewType(), param.getToViewType(), toOrg)) {
            Long id = rel.getLong(toOrg ? "toorg" : "fromorg");
            ids.add(id);
            Map<String, Object> row = new HashMap<>();
            row.put("orgId", id);
            row.put("isDefault", rel.getBoolean("isdefault"));
            data.add(row);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("orgId", ids);
        result.put("data", data);
        return result;
    }

    public static Map<Long, Map<Long, Map<String, Object>>> getMultiOrgRelation(OrgRelationParam param) {
        Map<Long, Map<Long, Map<String, Object>>> result = new LinkedHashMap<>();
        for (Long orgId : param.getOrgIds()) {
            OrgRelationParam one = new OrgRelationParam();
            one.setOrgId(orgId);
            one.setFromViewType(param.getFromViewType());
            one.setToViewType(param.getToViewType());
            one.setDirectViewType(param.getDirectViewType());
            Map<Long, Map<String, Object>> related = new LinkedHashMap<>();
            for (Object row : (List<?>) getOrgRelation(one).get("data")) {
                related.put((Long) ((Map<?, ?>) row).get("orgId"), new HashMap<>((Map<String, Object>) row));
            }
            result.put(orgId, related);
        }
        return result;
    }

    /** The related org flagged as default; else the only related org; else none. */
    public static Long getOrgForFormDefValue(OrgRelationParam param) {
        List<?> data = (List<?>) getOrgRelation(param).get("data");
        for (Object row : data) {
            if (Boolean.TRUE.equals(((Map<?, ?>) row).get("isDefault"))) {
                return (Long) ((Map<?, ?>) row).get("orgId");
            }
        }
        return data.size() == 1 ? (Long) ((Map<?, ?>) data.get(0)).get("orgId") : null;
    }

    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long fromOrgId, boolean includeSelf) {
        List<Long> ids = new ArrayList<>();
        if (includeSelf && checkOrgFunction(fromOrgId, toViewType)) {
            ids.add(fromOrgId);
        }
        for (DynamicObject rel : relations(fromOrgId, fromViewType, toViewType, true)) {
            ids.add(rel.getLong("toorg"));
        }
        return ids;
    }

    public static Long getToOrg(String fromViewType, String toViewType, Long fromOrgId, boolean includeSelf) {
        List<Long> ids = getAllToOrg(fromViewType, toViewType, fromOrgId, includeSelf);
        return ids.isEmpty() ? null : ids.get(0);
    }
}
