// Stand-in for the host platform: loads copies of stored data objects.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject obj = DataStore.get().find(entity, pk);
        if (obj == null) {
            throw new IllegalStateException("No " + entity + " with id " + pk);
        }
        return obj;
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return DataStore.get().find(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, String select, QFilter[] filters) {
        List<DynamicObject> found = DataStore.get().query(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The select list is dropped in this stub, so callers get the stored objects whole, while the
     * platform loads only the fields named in select.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String select, QFilter[] filters) {
        return loadFromCache(entity, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : DataStore.get().query(entity, filters)) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return java.util.Arrays.stream(pks).map(pk -> DataStore.get().find(type.getName(), pk))
                .filter(java.util.Objects::nonNull).toArray(DynamicObject[]::new);
    }
}
