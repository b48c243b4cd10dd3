// Stand-in for the host platform: an entity (header, entry or sub-entry) with its parent.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    private DynamicObjectType parent;

    public EntityType(String name) {
        super(name);
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }
}
