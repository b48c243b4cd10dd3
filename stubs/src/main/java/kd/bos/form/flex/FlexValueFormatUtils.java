// Stand-in for the host platform: the display text of a flex field: its dimension values joined.
package kd.bos.form.flex;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.FlexProp;

public class FlexValueFormatUtils {
    public static Object getReportDisplayValue(DynamicObject owner, FlexProp prop) {
        DynamicObject flex = (DynamicObject) owner.get(prop.getName());
        if (flex == null) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        for (DynamicProperty p : flex.getDynamicObjectType().getProperties()) {
            Object v = flex.get(p.getName());
            if (p != flex.getDynamicObjectType().getPrimaryKey() && v != null && !"".equals(v)) {
                parts.add(p.getDisplayName() + ":" + (v instanceof DynamicObject ? ((DynamicObject) v).getString("name") : v));
            }
        }
        return String.join(";", parts);
    }
}
