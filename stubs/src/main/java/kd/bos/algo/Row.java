// Stand-in for the host platform: one row of a data set.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public Long getLong(String name) {
        Object v = values.get(name);
        return v == null ? null : ((Number) v).longValue();
    }

    public Integer getInteger(String name) {
        Object v = values.get(name);
        return v == null ? null : ((Number) v).intValue();
    }

    public String getString(String name) {
        Object v = values.get(name);
        return v == null ? null : v.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = values.get(name);
        return v == null ? null : new BigDecimal(v.toString());
    }
}
