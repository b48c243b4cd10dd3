// Stand-in for the host platform: the current request (user, tenant, org, trace id), settable by the caller.
package kd.bos.context;

public class RequestContext {
    /**
     * One context is shared by all threads here; the platform keeps one per thread.
     */
    private static volatile RequestContext current = new RequestContext();

    private String tenantId = "tenant";
    private String userId = "1";
    private long orgId;
    private String traceId = "trace";

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
