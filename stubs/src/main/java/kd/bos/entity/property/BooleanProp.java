// Stand-in for the host platform: a check box field.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {
    @Override
    public Object createDefaultValue(DynamicObject owner) {
        return Boolean.FALSE;
    }

    @Override
    public Object convert(Object value) {
        return value instanceof String ? (Object) ("1".equals(value) || "true".equalsIgnoreCase((String) value)) : value;
    }
}
