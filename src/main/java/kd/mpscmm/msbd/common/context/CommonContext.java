/*
 * Holds one entity id and one field mapping per thread, so code running on the same thread can
 * share them without passing them along.
 */
package kd.mpscmm.msbd.common.context;

import java.util.HashMap;
import java.util.Map;

/**
 * 当前线程共用的上下文：实体标识与字段映射
 */
public class CommonContext {

    /**
     * Each thread gets its own instance on its first get(); nothing here clears it, so values set
     * earlier stay for later work on that thread until they are replaced.
     */
    private static final ThreadLocal<CommonContext> CONTEXT = ThreadLocal.withInitial(CommonContext::new);

    private String entityId;

    /**
     * Callers fill the returned map directly; the map is never replaced, only changed in place.
     */
    private final Map<String, String> properytMapping = new HashMap<>(32);

    public static CommonContext get() {
        return CONTEXT.get();
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public Map<String, String> getProperytMapping() {
        return properytMapping;
    }
}
