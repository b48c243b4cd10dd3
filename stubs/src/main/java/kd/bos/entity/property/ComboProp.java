// Stand-in for the host platform: a drop-down field with its items (value to display name) and default.
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {
    private Map<String, Object> items = new LinkedHashMap<>();
    private Object defaultValue = "";

    @Override
    @SuppressWarnings("unchecked")
    public void init(String name, Map<String, Object> def) {
        super.init(name, def);
        if (def.get("items") != null) {
            items = (Map<String, Object>) def.get("items");
        }
        if (def.get("default") != null) {
            defaultValue = def.get("default");
        }
    }

    /** The display name of the item whose value is given. */
    public String getItemByName(String value) {
        Object name = items.get(value);
        return name == null ? null : name.toString();
    }

    @Override
    public Object createDefaultValue(DynamicObject owner) {
        return defaultValue;
    }
}
