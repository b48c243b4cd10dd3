// Stand-in for the host platform: an entry of an entity: its value is the entry rows.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {
    private EntryType itemType;

    public EntryType getItemType() {
        return itemType;
    }

    public void setItemType(EntryType itemType) {
        this.itemType = itemType;
    }

    @Override
    public Object createDefaultValue(DynamicObject owner) {
        return new DynamicObjectCollection(itemType);
    }
}
