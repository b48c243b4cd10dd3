// Stand-in for the host platform: date display formats.
package kd.bos.entity.format;

import java.text.Format;
import java.text.SimpleDateFormat;

public class DateFormat {
    public Format getDateTimeFormat(String pattern) {
        return new SimpleDateFormat(pattern);
    }
}
