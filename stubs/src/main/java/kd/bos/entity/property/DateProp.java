// Stand-in for the host platform: a date field.
package kd.bos.entity.property;

import java.text.Format;
import java.text.SimpleDateFormat;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateProp extends DynamicProperty {
    public Format getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }
}
