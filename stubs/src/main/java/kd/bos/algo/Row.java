// Stand-in for the host platform: one row of a data set.
package kd.bos.algo;

import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Long getLong(String name) {
        Object v = values.get(name);
        return v == null ? null : ((Number) v).longValue();
    }
}
