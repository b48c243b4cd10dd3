/*
 * Records which unique keys of an operation have already succeeded, in a distributed cache region
 * named by tenant and region key, so the marker is shared across servers but not across tenants.
 * Callers should check idempotentByUniqueKey before doing the work and call idempotentOp_success
 * after it; the marker expires after TIMEOUT hours, after which the key is allowed again. An empty
 * key is never recorded and always passes the check.
 */
package kd.mpscmm.msbd.business.helper;

import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;

/**
 * @Description 幂等性帮助类
 */
public class IdempotentHelper {

    /** 幂等性过期时间（默认一个小时） **/
    private static int TIMEOUT = 1;

    /** 已经执行 **/
    private static String SUCCESS = "success";

    /**
     * 幂等性操作成功，更新缓存
     * @param regionKey 缓存相关区域key
     * @param uniquekey 缓存key
     */
    public static void idempotentOp_success(String regionKey, String uniquekey) {
        if (StringUtils.isNotEmpty(uniquekey)) {
            getRegion(regionKey).put(uniquekey, SUCCESS, TIMEOUT, TimeUnit.HOURS);
        }
    }

    /**
     * 根据缓存key判断是否需要执行业务
     * @param regionKey 缓存相关区域key
     * @param uniquekey 缓存key
     * @return true-需要 false-已经执行过了
     */
    public static boolean idempotentByUniqueKey(String regionKey, String uniquekey) {
        /** 如果缓存key为空，允许外部调用的业务逻辑执行 */
        if (StringUtils.isNotEmpty(uniquekey)) {
            /** 如果已经执行过 */
            if (SUCCESS.equals(getRegion(regionKey).get(uniquekey))) {
                // False means an earlier call marked this key as successful within the expiry
                // window.
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    /** 幂等性拦截消息提示 */
    public static String getIdempotentMsg(String regionKey, String uniquekey) {
        // For example, region "sync" and key "42" give "sync_42_return due to idempotent access".
        return new StringBuffer(regionKey).append("_").append(uniquekey).append("_")
                .append("return due to idempotent access").toString();
    }

    /**
     * 获取缓存区域
     * @return
     */
    private static DistributeSessionlessCache getRegion(String regionKey) {
        /** 为了租户之间的隔离，需要在缓存区域做租户隔离 **/
        DistributeSessionlessCache region = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(new StringBuilder(RequestContext.get().getTenantId())
                        .append("_").append(regionKey).toString());
        // The region name is built from RequestContext.get(), so these methods must run where a
        // request context with a tenant is present.
        return region;
    }
}
