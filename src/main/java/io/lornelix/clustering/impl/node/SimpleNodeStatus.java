/*
 * An immutable snapshot of one node's status. NodeManagers.nodeStatus builds it, and
 * SimpleNodeStatusPublisher sends it on. Every field is assigned once in the constructor and
 * returned as is, and toString gives a one-line form for logs.
 */
package io.lornelix.clustering.impl.node;

import io.lornelix.clustering.api.common.RemoteNodeStatus;
import io.lornelix.clustering.api.node.NodeStateName;
import io.lornelix.clustering.api.node.NodeStatus;

import java.util.Map;

public class SimpleNodeStatus implements NodeStatus {

    /**
     * Milliseconds since the epoch, taken with System.currentTimeMillis when the snapshot was
     * built.
     */
    private final long updateTime;
    private final String nodeAddress;
    private final int monitorPort;
    private final String initializationId;
    private final NodeStateName nodeState;
    /**
     * The map reference is stored as passed, so later changes to that map show through this
     * snapshot.
     */
    private final Map<String, RemoteNodeStatus> remoteNodeStatus;
    private final int nodeIdentifier;
    /**
     * Together with totalProgression, this reports progress as current out of total. Both are 0
     * when the node manager could not read progression.
     */
    private final long currentProgression;
    private final long totalProgression;
    /**
     * Null when no error is known. toString then leaves out the error part.
     */
    private final String criticalErrorMessage;

    public SimpleNodeStatus(long updateTime, String nodeAddress, int monitorPort, String initializationId,
                            NodeStateName nodeState, Map<String, RemoteNodeStatus> remoteNodeStatus, int nodeIdentifier,
                            long currentProgression, long totalProgression, String criticalErrorMessage) {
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

    @Override
    public long updateTime() {
        return updateTime;
    }

    @Override
    public String nodeAddress() {
        return nodeAddress;
    }

    @Override
    public int monitorPort() {
        return monitorPort;
    }

    @Override
    public String initializationId() {
        return initializationId;
    }

    @Override
    public NodeStateName nodeState() {
        return nodeState;
    }

    @Override
    public Map<String, RemoteNodeStatus> remoteNodeStatus() {
        // Returns the same map instance that was passed in.
        return remoteNodeStatus;
    }

    @Override
    public int nodeIdentifier() {
        return nodeIdentifier;
    }

    @Override
    public long currentProgression() {
        return currentProgression;
    }

    @Override
    public long totalProgression() {
        return totalProgression;
    }

    @Override
    public String criticalErrorMessage() {
        return criticalErrorMessage;
    }

    @Override
    public String toString() {
        // For example, with progression 3 of 10 and no error, the string ends in "
        // progression=3/10". A message m adds " error=m" at the end.
        return nodeAddress + " id=" + nodeIdentifier + " state=" + nodeState + " init=" + initializationId
                + " remote=" + remoteNodeStatus + " progression=" + currentProgression + "/" + totalProgression
                + (null == criticalErrorMessage ? "" : " error=" + criticalErrorMessage);
    }
}
