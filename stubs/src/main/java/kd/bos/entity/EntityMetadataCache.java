// Stand-in for the host platform: builds entity types from the host's (host/metadata/) and then the project's metadata/<name>.json resources, merged.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.property.*;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();
    private static final Map<Long, TableDefine> TABLES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        MainEntityType type = CACHE.get(name);
        if (type == null) {
            type = build(name, readMerged(name));
            CACHE.put(name, type);
        }
        return type;
    }

    /** The table of a link row's source; each entity gets one table id, see registerTable. */
    public static TableDefine loadTableDefine(Long tableId) {
        return TABLES.get(tableId);
    }

    public static long registerTable(String entityNumber) {
        long id = Math.abs((long) entityNumber.hashCode()) + 1;
        TABLES.put(id, new TableDefine(entityNumber));
        return id;
    }

    public static JSONObject readMerged(String name) {
        JSONObject merged = null;
        try {
            List<URL> urls = Collections.list(EntityMetadataCache.class.getClassLoader().getResources("host/metadata/" + name + ".json"));
            urls.addAll(Collections.list(EntityMetadataCache.class.getClassLoader().getResources("metadata/" + name + ".json")));
            for (URL url : urls) {
                try (InputStream in = url.openStream()) {
                    JSONObject part = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
                    merged = merged == null ? part : merge(merged, part);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (merged == null) {
            throw new IllegalArgumentException("No metadata for entity " + name);
        }
        return merged;
    }

    private static JSONObject merge(JSONObject into, JSONObject part) {
        for (Map.Entry<String, Object> e : part.entrySet()) {
            Object old = into.get(e.getKey());
            if (old instanceof JSONObject && e.getValue() instanceof JSONObject) {
                merge((JSONObject) old, (JSONObject) e.getValue());
            } else if (old instanceof JSONArray && e.getValue() instanceof JSONArray) {
                ((JSONArray) old).addAll((JSONArray) e.getValue());
            } else {
                into.put(e.getKey(), e.getValue());
            }
        }
        return into;
    }

    private static MainEntityType build(String name, JSONObject def) {
        MainEntityType type = "bill".equals(def.getString("type")) ? new BillEntityType(name) : new MainEntityType(name);
        type.setDefinition(def);
        type.setAlias(def.getString("alias"));
        type.setDisplayName(new OrmLocaleValue(def.getString("name") == null ? name : def.getString("name")));
        type.setDBRouteKey(def.getString("dbRoute"));
        type.setBizAppNumber(def.getString("app"));
        addKey(type, def.getString("pk") == null ? "fid" : def.getString("pk"), false);
        addFields(type, type, def.getJSONObject("fields"));
        return type;
    }

    private static void addKey(EntityType entity, String alias, boolean entry) {
        BigIntProp pk = new BigIntProp();
        pk.init("id", new JSONObject().fluentPut("alias", alias));
        entity.addProperty(pk);
        entity.setPrimaryKey(pk);
        if (entry) {
            IntegerProp seq = new IntegerProp();
            seq.init("seq", new JSONObject().fluentPut("alias", "fseq"));
            entity.addProperty(seq);
        }
    }

    private static void addFields(MainEntityType main, EntityType entity, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String key : new ArrayList<>(fields.keySet())) {
            JSONObject def = fields.getJSONObject(key);
            String kind = def.getString("type") == null ? "text" : def.getString("type");
            DynamicProperty prop;
            switch (kind) {
                case "entry":
                case "subentry":
                case "linkentry":
                    EntryType item = "linkentry".equals(kind) ? new LinkEntryType(key) : new EntryType(key);
                    item.setParent(entity);
                    item.setAlias(def.getString("alias"));
                    item.setDisplayName(new OrmLocaleValue(def.getString("name") == null ? key : def.getString("name")));
                    addKey(item, def.getString("pk") == null ? "fentryid" : def.getString("pk"), true);
                    main.getAllEntities().put(key, item);
                    addFields(main, item, def.getJSONObject("fields"));
                    EntryProp entryProp = "subentry".equals(kind) ? new SubEntryProp() : new EntryProp();
                    entryProp.setItemType(item);
                    prop = entryProp;
                    break;
                case "mulbasedata":
                    prop = new MulBasedataProp();
                    break;
                default:
                    prop = newProp(kind);
            }
            prop.init(key, def);
            entity.addProperty(prop);
            if (!(prop instanceof EntryProp)) {
                main.getAllFields().put(key, prop);
            }
            if (prop instanceof LargeTextProp) {
                DynamicProperty tag = new DynamicProperty();
                tag.init(key + "_tag", new JSONObject());
                entity.addProperty(tag);
            }
        }
    }

    private static DynamicProperty newProp(String kind) {
        switch (kind) {
            case "text": return new DynamicProperty();
            case "largetext": return new LargeTextProp();
            case "multilang": return new MuliLangTextProp();
            case "integer": return new IntegerProp();
            case "bigint": return new BigIntProp();
            case "decimal": return new DecimalProp();
            case "amount": return new AmountProp();
            case "price": return new PriceProp();
            case "qty": return new QtyProp();
            case "boolean": return new BooleanProp();
            case "combo":
            case "mulcombo": return new ComboProp();
            case "date": return new DateProp();
            case "datetime": return new DateTimeProp();
            case "basedata": return new BasedataProp();
            case "flex": return new FlexProp();
            case "itemclasstype": return new ItemClassTypeProp();
            default: throw new IllegalArgumentException("Unknown field type " + kind);
        }
    }
}
