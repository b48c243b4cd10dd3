// Stand-in for the host platform: the rows of an entry, a list of data objects of the entry's type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType type;

    public DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** Appends a new row; an entry row gets the next seq. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        if (row.containsProperty("seq")) {
            row.set("seq", size());
        }
        return row;
    }
}
