// Stand-in for the host platform: the source-to-target links that pushes record.
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class BFTrackerServiceHelper {
    /** source entity and id -> target entity -> target ids */
    private static final Map<String, Map<String, HashSet<Long>>> LINKS = new HashMap<>();

    public static synchronized void record(String srcEntity, Long srcId, String tgtEntity, Long tgtId) {
        LINKS.computeIfAbsent(srcEntity + "#" + srcId, k -> new HashMap<>())
                .computeIfAbsent(tgtEntity, k -> new HashSet<>()).add(tgtId);
    }

    public static synchronized Map<String, HashSet<Long>> findTargetBills(String srcEntity, Long[] srcIds) {
        Map<String, HashSet<Long>> result = new HashMap<>();
        for (Long id : srcIds) {
            LINKS.getOrDefault(srcEntity + "#" + id, new HashMap<>())
                    .forEach((entity, ids) -> result.computeIfAbsent(entity, k -> new HashSet<>()).addAll(ids));
        }
        return result;
    }

    public static synchronized void clear() {
        LINKS.clear();
    }
}
