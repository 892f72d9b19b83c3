/*
 * Holds a node status as received. Its fields mirror NodeStatus, except that nodeState is a plain
 * string and remoteNodeStatus maps to strings, so nothing here checks them against the enums.
 * Every field is final and has a plain accessor.
 */
package io.lornelix.clustering.api.common;

import java.util.Map;

/**
 * A node status as received by the primary: states are still names.
 */
public final class NodeStatusUpdate {

    private final long updateTime;
    private final String nodeAddress;
    private final int monitorPort;
    private final String initializationId;
    private final String nodeState;
    /**
     * The caller's map is stored without a copy, so later changes to that map show through this
     * object.
     */
    private final Map<String, String> remoteNodeStatus;
    private final int nodeIdentifier;
    /**
     * Paired with totalProgression, this gives the warehouse loading progress: for example, 30 of
     * 120 means a quarter is done.
     */
    private final long currentProgression;
    private final long totalProgression;
    private final String criticalErrorMessage;

    public NodeStatusUpdate(long updateTime, String nodeAddress, int monitorPort, String initializationId, String nodeState,
                            Map<String, String> remoteNodeStatus, int nodeIdentifier, long currentProgression,
                            long totalProgression, String criticalErrorMessage) {
        this.updateTime = updateTime;
        this.nodeAddress = nodeAddress;
        this.monitorPort = monitorPort;
        this.initializationId = initializationId;
        this.nodeState = nodeState;
        this.remoteNodeStatus = remoteNodeStatus;
        this.nodeIdentifier = nodeIdentifier;
        this.currentProgression = currentProgression;
        this.totalProgression = totalProgression;
        this.criticalErrorMessage = criticalErrorMessage;
    }

    public long updateTime() {
        return updateTime;
    }

    public String nodeAddress() {
        return nodeAddress;
    }

    public int monitorPort() {
        return monitorPort;
    }

    public String initializationId() {
        return initializationId;
    }

    public String nodeState() {
        return nodeState;
    }

    public Map<String, String> remoteNodeStatus() {
        return remoteNodeStatus;
    }

    public int nodeIdentifier() {
        return nodeIdentifier;
    }

    public long currentProgression() {
        return currentProgression;
    }

    public long totalProgression() {
        return totalProgression;
    }

    public String criticalErrorMessage() {
        return criticalErrorMessage;
    }
}
