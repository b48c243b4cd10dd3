// Stand-in for the host platform: the type field of an item-class field, naming the entities it may refer to.
package kd.bos.entity.property;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ItemClassTypeProp extends DynamicProperty {
    private List<String> baseEntityIds;

    @Override
    @SuppressWarnings("unchecked")
    public void init(String name, Map<String, Object> def) {
        super.init(name, def);
        baseEntityIds = (List<String>) def.get("entities");
    }

    public List<String> getBaseEntityIds() {
        return baseEntityIds;
    }
}
