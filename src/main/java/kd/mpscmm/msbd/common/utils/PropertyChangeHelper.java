/*
 * Uses one page cache entry, keyed and valued "stop", as a flag that tells property-change
 * handlers to skip their work. The stop and release calls must be paired on the same page cache.
 */
package kd.mpscmm.msbd.common.utils;

import kd.bos.form.IPageCache;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 数据变更监听的处理辅助控制类。
 */
@SdkDeprecated
public class PropertyChangeHelper {

    public final static String STOP = "stop";

    /**
     * 停止属性变更监听
     * @param pageCache IPageCache
     */
    public static void stopPropertyChange(IPageCache pageCache){
        pageCache.put(STOP,STOP);
    }

    /**
     * 启动属性变更监听
     * @param pageCache IPageCache
     */
    public static void releasePropertyChange(IPageCache pageCache){
        // Writing null under the key clears the flag, so the check below then returns false.
        pageCache.put(STOP,null);
    }

    /**
     * 判断属性变更监听是否停止
     * @param pageCache IPageCache
     * @return boolean
     */
    public static boolean isStopPropertyChange(IPageCache pageCache){
        // Calling equals on the constant means a missing entry gives false instead of a
        // NullPointerException.
        if(STOP.equals(pageCache.get(STOP))){
            return true;
        }
        return false;
    }

}
