// Stand-in for the host platform: the type of a data object: its properties, aliases and primary key.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.OrmLocaleValue;

public class DynamicObjectType {
    private final String name;
    private String alias;
    private OrmLocaleValue displayName;
    private DynamicProperty primaryKey;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
        this.displayName = new OrmLocaleValue(name);
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public OrmLocaleValue getDisplayName() {
        return displayName;
    }

    public void setDisplayName(OrmLocaleValue displayName) {
        this.displayName = displayName;
    }

    public DynamicProperty getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(DynamicProperty primaryKey) {
        this.primaryKey = primaryKey;
    }

    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        properties.put(property.getName(), property);
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public List<DynamicProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }

    @Override
    public String toString() {
        return name;
    }
}
