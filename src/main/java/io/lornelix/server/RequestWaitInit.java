package io.lornelix.server;

import io.lornelix.Schemas;
import io.lornelix.clustering.api.node.NodeStateName;
import io.lornelix.exec.Executor;
import io.lornelix.server.clustering.ClusteringService;

/**
 * WAIT INIT: waits until the node serves with its warehouse loaded, at most the given time.
 */
class RequestWaitInit {

    private static final long POLL_MS = 100L;

    private final long timeoutMs;

    RequestWaitInit(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    /**
     * Returns one row: true when the node is ready, false when the time ran out first.
     */
    Object[] execute() {
        long end = System.currentTimeMillis() + Math.max(0L, timeoutMs);
        boolean ready = isReady();
        while (!ready && System.currentTimeMillis() < end) {
            Executor.pause(Math.min(POLL_MS, Math.max(1L, end - System.currentTimeMillis())));
            ready = isReady();
        }
        return new Object[]{ready};
    }

    private static boolean isReady() {
        return Schemas.isInitialized()
               && ClusteringService.instance().nodeManager().currentState().nodeState() == NodeStateName.SERVE;
    }
}
