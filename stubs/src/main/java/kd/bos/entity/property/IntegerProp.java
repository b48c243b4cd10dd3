// Stand-in for the host platform: an integer field.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class IntegerProp extends DynamicProperty {
    @Override
    public Object createDefaultValue(DynamicObject owner) {
        return 0;
    }

    @Override
    public Object convert(Object value) {
        return value instanceof Number ? (Object) ((Number) value).intValue() : value;
    }
}
