// Stand-in for the host platform: the main entity of a form or bill, with all its entities and fields.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();
    private final Map<String, IDataEntityProperty> allFields = new LinkedHashMap<>();
    private String dbRouteKey;
    private String bizAppNumber;
    private JSONObject definition;

    public MainEntityType(String name) {
        super(name);
        allEntities.put(name, this);
    }

    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        return allFields;
    }

    /** Finds a field or an entry by name in any entity of this type. */
    public IDataEntityProperty findProperty(String name) {
        for (EntityType entity : allEntities.values()) {
            if (entity.getProperty(name) != null) {
                return entity.getProperty(name);
            }
        }
        return null;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public String getBizAppNumber() {
        return bizAppNumber;
    }

    public void setBizAppNumber(String bizAppNumber) {
        this.bizAppNumber = bizAppNumber;
    }

    /** The merged metadata file: plug-ins, operations, controls. */
    public JSONObject getDefinition() {
        return definition;
    }

    public void setDefinition(JSONObject definition) {
        this.definition = definition;
    }
}
