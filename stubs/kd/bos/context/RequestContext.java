// Stand-in for the host platform's request context: the current user as a plain value a test sets, tenant, account and trace id.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static volatile RequestContext current;

    private long currUserId;
    private String tenantId;
    private String accountId;
    private String traceId = UUID.randomUUID().toString();

    /** The JVM-wide current context (shared by worker threads); created on first use. */
    public static RequestContext get() {
        return getOrCreate();
    }

    public static synchronized RequestContext getOrCreate() {
        if (current == null) {
            current = new RequestContext();
        }
        return current;
    }

    /** Makes the given context the current one (null resets it). */
    public static synchronized void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTraceId() {
        return traceId;
    }
}
