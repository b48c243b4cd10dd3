// Stand-in for the host platform: a long integer field (ids).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BigIntProp extends DynamicProperty {
    @Override
    public Object createDefaultValue(DynamicObject owner) {
        return 0L;
    }

    @Override
    public Object convert(Object value) {
        return value instanceof Number ? (Object) ((Number) value).longValue() : value;
    }
}
