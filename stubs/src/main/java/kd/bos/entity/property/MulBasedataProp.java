// Stand-in for the host platform: a multi-select reference: rows of (pkid, fbasedataid, fbasedataid_id).
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {
    private DynamicObjectType itemType;
    private final BasedataProp refProp = new BasedataProp();

    @Override
    public void init(String name, Map<String, Object> def) {
        super.init(name, def);
        refProp.init("fbasedataid", def);
        itemType = new DynamicObjectType(name);
        BigIntProp pk = new BigIntProp();
        pk.init("pkid", null);
        itemType.addProperty(pk);
        itemType.setPrimaryKey(pk);
        itemType.addProperty(refProp);
        BigIntProp refId = new BigIntProp();
        refId.init("fbasedataid_id", null);
        itemType.addProperty(refId);
    }

    public String getBaseEntityId() {
        return refProp.getBaseEntityId();
    }

    public IDataEntityProperty getDispProp() {
        return refProp.getDispProp();
    }

    /** Adds one selected base data object to the value. */
    public static void addItem(DynamicObjectCollection value, DynamicObject ref) {
        DynamicObject row = value.addNew();
        row.set("fbasedataid", ref);
        row.set("fbasedataid_id", ref.getPkValue());
    }

    @Override
    public Object createDefaultValue(DynamicObject owner) {
        return new DynamicObjectCollection(itemType);
    }
}
