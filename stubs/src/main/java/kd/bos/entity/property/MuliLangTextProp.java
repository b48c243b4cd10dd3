// Stand-in for the host platform: a multi-language text field.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MuliLangTextProp extends DynamicProperty {
    @Override
    public Object createDefaultValue(DynamicObject owner) {
        return new OrmLocaleValue("");
    }

    @Override
    public Object convert(Object value) {
        return value == null || value instanceof OrmLocaleValue ? value : new OrmLocaleValue(value.toString());
    }
}
