/*
 * Thin wrappers that read an app parameter for one organization, or for several at once, from the
 * platform's parameter service.
 */
package kd.mpscmm.msbd.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 应用参数
 */
public class SysParamHelper {

    /**
     * 取组织的应用参数
     */
    public static Object getSysParam(String appId, String orgViewType, Long orgId, String key) {
        // Reads from the parameter cache; the value comes back as a plain Object, so callers cast
        // it.
        return SystemParamServiceHelper.loadAppParameterFromCache(appId, orgViewType, orgId, key);
    }

    /**
     * 批量取组织的应用参数，key 为组织id字符串
     */
    public static Map<String, Object> batchGetSysParam(String appId, String orgViewType, List<Long> orgIds, String key) {
        // One call covers all orgIds; results are keyed by organization id as a string, not as a
        // Long.
        return SystemParamServiceHelper.loadBatchAppParameterByOrg(appId, orgViewType, orgIds, key);
    }
}
