/*
 * Holds what one node reported about itself when it answered: address, id, state, flags,
 * progression, error message and answer time. Every field is final and set only by the
 * package-private constructor, so an instance never changes after it is built, and only code in
 * this package can create one.
 */
package io.lornelix.server.operation.node_status;

import io.lornelix.clustering.api.node.NodeStateName;

/**
 * The state of one node as it answered, and when.
 */
public class NodeStatusInfo {

    private final String nodeAddress;
    private final int nodeId;
    private final NodeStateName nodeState;
    private final boolean serving;
    private final boolean attached;
    /**
     * The two progression values are stored as given; nothing here checks that current stays
     * within total.
     */
    private final long currentProgression;
    private final long totalProgression;
    private final String errorMessage;
    private final boolean primary;
    private final boolean initialized;
    private final long lastUpdateTime;

    /**
     * Several booleans and longs sit next to each other in this signature, so arguments passed in
     * the wrong order still compile; callers must follow the order of the parameters exactly.
     */
    NodeStatusInfo(String nodeAddress, int nodeId, NodeStateName nodeState, boolean serving, boolean attached,
            long currentProgression, long totalProgression, String errorMessage, boolean primary, boolean initialized,
            long lastUpdateTime) {
        this.nodeAddress = nodeAddress;
        this.nodeId = nodeId;
        this.nodeState = nodeState;
        this.serving = serving;
        this.attached = attached;
        this.currentProgression = currentProgression;
        this.totalProgression = totalProgression;
        this.errorMessage = errorMessage;
        this.primary = primary;
        this.initialized = initialized;
        this.lastUpdateTime = lastUpdateTime;
    }

    public String nodeAddress() {
        return nodeAddress;
    }

    public int nodeId() {
        return nodeId;
    }

    public NodeStateName nodeState() {
        return nodeState;
    }

    public boolean isServing() {
        return serving;
    }

    public boolean isAttached() {
        return attached;
    }

    public long currentProgression() {
        return currentProgression;
    }

    public long totalProgression() {
        return totalProgression;
    }

    public String errorMessage() {
        return errorMessage;
    }

    public boolean isPrimary() {
        return primary;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Wall-clock time, in milliseconds, of the answer.
     */
    public long lastUpdateTime() {
        return lastUpdateTime;
    }
}
