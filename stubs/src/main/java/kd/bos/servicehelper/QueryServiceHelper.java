// Stand-in for the host platform: flat query rows keyed by the selected names as written.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        List<Map<String, Object>> rows = rows(entity, select, filters);
        DynamicObjectType type = new DynamicObjectType(entity);
        for (String name : names(select)) {
            type.addProperty(new DynamicProperty(name));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type);
        for (Map<String, Object> row : rows) {
            DynamicObject obj = new DynamicObject(type);
            row.forEach(obj::set);
            result.add(obj);
        }
        return result;
    }

    /**
     * algoKey and orderBy are ignored here, so rows come back in store order, while the platform
     * sorts the data set by orderBy.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return new DataSet(rows(entity, select, filters));
    }

    private static List<String> names(String select) {
        List<String> names = new ArrayList<>();
        for (String s : select.split(",")) {
            names.add(s.trim());
        }
        return names;
    }

    /** One row per stored object, or per row of the entry that a selected name goes through. */
    private static List<Map<String, Object>> rows(String entity, String select, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> names = names(select);
        String entry = null;
        for (String name : names) {
            DynamicProperty p = type.getProperty(name.split("\\.")[0]);
            if (p instanceof EntryProp) {
                entry = p.getName();
            }
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject obj : DataStore.get().query(entity, filters)) {
            if (entry == null) {
                result.add(row(obj, null, null, names));
                continue;
            }
            for (DynamicObject entryRow : obj.getDynamicObjectCollection(entry)) {
                if (QFilter.testAll(filters, obj, entry, entryRow)) {
                    result.add(row(obj, entry, entryRow, names));
                }
            }
        }
        return result;
    }

    private static Map<String, Object> row(DynamicObject obj, String entry, DynamicObject entryRow, List<String> names) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (String name : names) {
            String[] path = name.split("\\.");
            Object current = obj;
            int start = 0;
            if (entry != null && path[0].equals(entry)) {
                current = entryRow;
                start = 1;
            }
            for (int i = start; i < path.length && current instanceof DynamicObject; i++) {
                DynamicObject o = (DynamicObject) current;
                current = !o.containsProperty(path[i]) && "id".equals(path[i]) ? o.getPkValue() : o.get(path[i]);
            }
            if (current instanceof DynamicObject) {
                current = ((DynamicObject) current).getPkValue();
            }
            row.put(name, current);
        }
        return row;
    }
}
