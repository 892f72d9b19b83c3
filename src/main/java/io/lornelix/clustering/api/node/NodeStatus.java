package io.lornelix.clustering.api.node;

import io.lornelix.clustering.api.common.RemoteNodeStatus;

import java.util.Map;

/**
 * What a node tells the primary about itself. updateTime is in epoch milliseconds.
 */
public interface NodeStatus {

    long updateTime();

    String nodeAddress();

    int monitorPort();

    String initializationId();

    NodeStateName nodeState();

    Map<String, RemoteNodeStatus> remoteNodeStatus();

    int nodeIdentifier();

    long currentProgression();

    long totalProgression();

    String criticalErrorMessage();
}
