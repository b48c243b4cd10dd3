// Stand-in for the host platform: a shared cache region, in memory, with expiry.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Held in this JVM only; the platform shares regions between service nodes.
 */
public class DistributeSessionlessCache {
    private final Map<String, Object[]> values = new ConcurrentHashMap<>();

    public void put(String key, String value) {
        values.put(key, new Object[] {value, Long.MAX_VALUE});
    }

    public void put(String key, String value, int timeout, TimeUnit unit) {
        values.put(key, new Object[] {value, System.currentTimeMillis() + unit.toMillis(timeout)});
    }

    public String get(String key) {
        Object[] entry = values.get(key);
        if (entry == null || (Long) entry[1] < System.currentTimeMillis()) {
            values.remove(key);
            return null;
        }
        return (String) entry[0];
    }
}
