// Stand-in for the platform's request context: the current user, org, tenant and trace of a thread.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final String userId;
    private final long orgId;
    private final String tenantId;
    private final String traceId;
    private final String clientFullContextPath;

    /**
     * Made by the host that loads the module; the trace id is new for each context.
     */
    public RequestContext(String userId, long orgId, String tenantId, String clientFullContextPath) {
        this(userId, orgId, tenantId, UUID.randomUUID().toString().replace("-", ""), clientFullContextPath);
    }

    private RequestContext(String userId, long orgId, String tenantId, String traceId, String clientFullContextPath) {
        this.userId = userId;
        this.orgId = orgId;
        this.tenantId = tenantId;
        this.traceId = traceId;
        this.clientFullContextPath = clientFullContextPath;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    /**
     * Makes a copy of the given context the current one of this thread.
     */
    public static RequestContext copyAndSet(RequestContext rc) {
        RequestContext copy = rc == null ? null
                : new RequestContext(rc.userId, rc.orgId, rc.tenantId, rc.traceId, rc.clientFullContextPath);
        CURRENT.set(copy);
        return copy;
    }

    public String getUserId() {
        return userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }
}
