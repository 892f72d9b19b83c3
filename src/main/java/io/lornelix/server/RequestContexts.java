package io.lornelix.server;

/**
 * The context of the request that the current thread runs. A thread that runs no request gets a
 * context of its own, so lock bookkeeping always has a place.
 */
public final class RequestContexts {

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(() -> new RequestContext(null));

    private RequestContexts() {
    }

    public static RequestContext getRequestContext() {
        return CURRENT.get();
    }

    static void setRequestContext(RequestContext context) {
        CURRENT.set(context);
    }

    static void clear() {
        CURRENT.remove();
    }
}
