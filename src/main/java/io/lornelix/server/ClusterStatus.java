package io.lornelix.server;

import io.lornelix.clustering.api.node.NodeStateName;
import io.lornelix.server.clustering.ClusteringService;

import java.io.IOException;
import java.util.Objects;

/**
 * State of this node as the requests see it, read from the clustering state machine: serving,
 * re-initializing, or in critical error.
 */
public class ClusterStatus {

    private volatile String currentInitializationId;

    /**
     * The message of a critical error of this node, or null when there is none.
     */
    public String getCriticalError() {
        return nodeState() == NodeStateName.ERROR ? "Node is in error, it cannot serve requests" : null;
    }

    /**
     * Throws the critical error, if any, so that no work starts on a node in error.
     */
    public void handleCriticalError() throws IOException {
        String error = getCriticalError();
        if (error != null && !error.isEmpty()) {
            throw new IOException(error);
        }
    }

    public boolean isRunning() {
        return nodeState() == NodeStateName.SERVE;
    }

    /**
     * True while the cluster re-initializes this node (between the stop of serving and the next
     * serve).
     */
    public boolean isRestarting() {
        NodeStateName state = nodeState();
        return state == NodeStateName.WAIT_FOR_INIT || state == NodeStateName.READY_TO_MIGRATE || state == NodeStateName.READY_TO_SERVE;
    }

    public String getCurrentInitializationId() {
        return currentInitializationId;
    }

    public void setCurrentInitializationId(String currentInitializationId) {
        this.currentInitializationId = currentInitializationId;
    }

    /**
     * True when the node was initialized again since the given initialization.
     */
    public boolean hasReInitSince(String initializationId) {
        return !Objects.equals(initializationId, currentInitializationId);
    }

    private static NodeStateName nodeState() {
        try {
            return ClusteringService.instance().nodeManager().currentState().nodeState();
        } catch (RuntimeException e) {
            // not configured yet (command line use, early start)
            return null;
        }
    }
}
