/*
 * Stores and reads values as JSON text in a distributed cache kept per tenant.
 */
package kd.mpscmm.msbd.common.utils;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 应用缓存：值以 JSON 存入平台缓存，读回时数字可能变为 Integer
 */
public class AppCacheUtils {

    private static DistributeSessionlessCache getCache() {
        // The cache name joins the current tenant id with _msbd_appcache, so tenants never share
        // entries; a request context must be set.
        return CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(RequestContext.get().getTenantId() + "_msbd_appcache");
    }

    public static <T> T get(String key, Class<T> type) {
        String value = getCache().get(key);
        // A missing key gives null; otherwise the stored JSON is turned back into the requested
        // type.
        return value == null ? null : SerializationUtils.fromJsonString(value, type);
    }

    public static void put(String key, Object value) {
        getCache().put(key, SerializationUtils.toJsonString(value));
    }
}
