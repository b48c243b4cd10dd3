// Stand-in for the host platform: app parameters per app, org view type and org, as set by the caller.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SystemParamServiceHelper {
    private static final Map<String, Object> PARAMS = new ConcurrentHashMap<>();

    private static String key(String appId, String viewType, Long orgId, String name) {
        return appId + "/" + viewType + "/" + orgId + "/" + name;
    }

    public static void setAppParameter(String appId, String viewType, Long orgId, String name, Object value) {
        PARAMS.put(key(appId, viewType, orgId, name), value);
    }

    public static Object loadAppParameterFromCache(String appId, String viewType, Long orgId, String name) {
        return PARAMS.get(key(appId, viewType, orgId, name));
    }

    /** Keyed by the org id as text. */
    public static Map<String, Object> loadBatchAppParameterByOrg(String appId, String viewType, List<Long> orgIds,
            String name) {
        Map<String, Object> result = new HashMap<>();
        for (Long orgId : orgIds) {
            result.put(String.valueOf(orgId), PARAMS.get(key(appId, viewType, orgId, name)));
        }
        return result;
    }

    public static void clear() {
        PARAMS.clear();
    }
}
