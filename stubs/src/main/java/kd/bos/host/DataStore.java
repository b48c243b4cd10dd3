// Stand-in for the host platform: the in-memory store behind the data services.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public class DataStore {
    private static final DataStore INSTANCE = new DataStore();
    /** How many reference levels a load refreshes from the store. */
    private static final int DEPTH = 4;
    private static final AtomicLong IDS = new AtomicLong(100000L);

    private final Map<String, Map<Long, DynamicObject>> data = new LinkedHashMap<>();

    public static DataStore get() {
        return INSTANCE;
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    public synchronized void clear() {
        data.clear();
    }

    /**
     * A plain in-memory map with no database or transaction behind it: a save is seen at once by
     * every later find or query, and clear() drops all entities together.
     */
    public synchronized void save(DynamicObject obj) {
        assignIds(obj);
        data.computeIfAbsent(obj.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                .put((Long) obj.getPkValue(), copy(obj, 0));
    }

    public synchronized void delete(String entity, Object pk) {
        data.getOrDefault(entity, new LinkedHashMap<>()).remove(toLong(pk));
    }

    public synchronized DynamicObject find(String entity, Object pk) {
        DynamicObject stored = data.getOrDefault(entity, new LinkedHashMap<>()).get(toLong(pk));
        return stored == null ? null : copy(stored, DEPTH);
    }

    /** Copies of the stored objects of an entity that pass every filter, in saving order. */
    public synchronized List<DynamicObject> query(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : data.getOrDefault(entity, new LinkedHashMap<>()).values()) {
            DynamicObject obj = copy(stored, DEPTH);
            if (QFilter.testAll(filters, obj)) {
                result.add(obj);
            }
        }
        return result;
    }

    private static Long toLong(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk == null || "".equals(pk)) {
            return null;
        }
        return pk instanceof Number ? ((Number) pk).longValue() : Long.valueOf(pk.toString());
    }

    private static void assignIds(DynamicObject obj) {
        if (obj.getDynamicObjectType().getPrimaryKey() != null) {
            Object pk = obj.getPkValue();
            if (pk == null || ((Number) pk).longValue() == 0L) {
                obj.setPkValue(newId());
            }
        }
        for (DynamicProperty p : obj.getDynamicObjectType().getProperties()) {
            Object v = obj.get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    /** A copy whose references are refreshed from the store, down to depth levels. */
    public DynamicObject copy(DynamicObject src, int depth) {
        DynamicObject target = new DynamicObject(src.getDynamicObjectType());
        for (DynamicProperty p : src.getDynamicObjectType().getProperties()) {
            Object v = src.get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) target.get(p.getName());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row, depth));
                }
            } else if (v instanceof DynamicObject) {
                target.set(p.getName(), refresh((DynamicObject) v, depth));
            } else if (v instanceof OrmLocaleValue) {
                target.set(p.getName(), new OrmLocaleValue(((OrmLocaleValue) v).getLocaleValue()));
            } else {
                target.set(p.getName(), v);
            }
        }
        return target;
    }

    private DynamicObject refresh(DynamicObject ref, int depth) {
        if (depth <= 0 || ref.getPkValue() == null) {
            return ref;
        }
        DynamicObject stored = data.getOrDefault(ref.getDataEntityType().getName(), new LinkedHashMap<>())
                .get(toLong(ref.getPkValue()));
        return copy(stored != null ? stored : ref, depth - 1);
    }
}
