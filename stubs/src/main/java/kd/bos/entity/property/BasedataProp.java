// Stand-in for the host platform: a reference to a base data object of another entity.
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.host.DataStore;

public class BasedataProp extends DynamicProperty {
    private String baseEntityId;
    private String dispProp;

    @Override
    public void init(String name, Map<String, Object> def) {
        super.init(name, def);
        baseEntityId = (String) def.get("entity");
        dispProp = def.get("disp") == null ? "name" : (String) def.get("disp");
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public MainEntityType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    public IDataEntityProperty getDispProp() {
        return getComplexType().getProperty(dispProp);
    }

    /** An id is turned into the stored object it names (null when there is none). */
    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        return DataStore.get().find(baseEntityId, value);
    }
}
