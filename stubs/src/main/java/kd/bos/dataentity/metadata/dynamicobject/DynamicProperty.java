// Stand-in for the host platform: a plain (text) property; the typed property classes extend it.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private String alias;
    private OrmLocaleValue displayName;
    private DynamicObjectType parent;

    public DynamicProperty() {
    }

    public DynamicProperty(String name) {
        this.name = name;
    }

    /** Fills what the metadata file says of this property; typed properties read more keys. */
    public void init(String name, java.util.Map<String, Object> def) {
        this.name = name;
        this.alias = def == null ? null : (String) def.get("alias");
        this.displayName = new OrmLocaleValue(def == null || def.get("name") == null ? name : (String) def.get("name"));
    }

    /** The value a new object starts with. */
    public Object createDefaultValue(DynamicObject owner) {
        return null;
    }

    /** The value stored by set: typed properties convert what they are given. */
    public Object convert(Object value) {
        return value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public OrmLocaleValue getDisplayName() {
        return displayName;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public Object getValueFast(DynamicObject dataEntity) {
        return dataEntity.get(name);
    }

    @Override
    public Object getValue(DynamicObject dataEntity) {
        return dataEntity.get(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
