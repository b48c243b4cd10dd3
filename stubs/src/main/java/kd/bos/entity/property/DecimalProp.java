// Stand-in for the host platform: a decimal field with its scale and the field that controls its precision.
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {
    private int scale = 10;
    private String controlPropName;

    @Override
    public void init(String name, Map<String, Object> def) {
        super.init(name, def);
        if (def.get("scale") != null) {
            scale = ((Number) def.get("scale")).intValue();
        }
        controlPropName = (String) def.get("control");
    }

    public int getScale() {
        return scale;
    }

    public String getControlPropName() {
        return controlPropName;
    }

    @Override
    public Object createDefaultValue(DynamicObject owner) {
        return BigDecimal.ZERO;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return value;
        }
        return new BigDecimal(value.toString());
    }
}
