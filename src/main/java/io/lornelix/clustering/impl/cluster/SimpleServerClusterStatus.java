/*
 * Keeps the latest reported status of each node, keyed by node address, and serves only those that
 * are still fresh. Updates arrive as raw messages with state names as strings; they are converted
 * to enum values and wrapped in a node status that replaces any earlier entry for the same
 * address. Reads filter out statuses older than the configured TTL without removing them, so a
 * node that resumes reporting reappears at once.
 */
package io.lornelix.clustering.impl.cluster;

import io.lornelix.clustering.api.cluster.ServerClusterStatus;
import io.lornelix.clustering.api.cluster.ServerClusterStatusConfiguration;
import io.lornelix.clustering.api.common.NodeStatusUpdate;
import io.lornelix.clustering.api.common.RemoteNodeStatus;
import io.lornelix.clustering.api.node.NodeStateName;
import io.lornelix.clustering.api.node.NodeStatus;
import io.lornelix.clustering.impl.node.SimpleNodeStatus;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class SimpleServerClusterStatus implements ServerClusterStatus {

    /**
     * Concurrent map so updates and reads can run on different threads; each address holds at most
     * one status, and the newest write wins.
     */
    private final Map<String, NodeStatus> nodeStatusMap = new ConcurrentHashMap<>();
    private final ServerClusterStatusConfiguration configuration;

    public SimpleServerClusterStatus(final ServerClusterStatusConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Keeps statuses whose updateTime is within the TTL of the current wall-clock time in
     * milliseconds. For example, with a TTL of 10000 and a current time of 100000, entries updated
     * at 90000 or later are kept. The result is a new list, so callers may iterate it while
     * updates continue.
     */
    @Override
    public Collection<NodeStatus> allNodeStatus() {
        final long minimalTimeMillis = System.currentTimeMillis() - configuration.nodeStatusTtlMs();
        return nodeStatusMap.values().stream()
                            .filter(nodeStatus -> minimalTimeMillis <= nodeStatus.updateTime())
                            .collect(Collectors.toList());
    }

    /**
     * Enum.valueOf throws IllegalArgumentException on an unknown state or remote-status name. In
     * that case the method exits before the put, and the previous status for that address stays in
     * place.
     */
    @Override
    public void handleUpdateNodeStatus(final NodeStatusUpdate nodeStatusUpdate) {
        final Map<String, RemoteNodeStatus> otherNodeStatus = nodeStatusUpdate.remoteNodeStatus().entrySet().stream()
                                                                              .collect(Collectors.toMap(Map.Entry::getKey,
                                                                                      entry -> RemoteNodeStatus.valueOf(
                                                                                              entry.getValue())));
        final NodeStatus nodeStatus = new SimpleNodeStatus(nodeStatusUpdate.updateTime(),
                nodeStatusUpdate.nodeAddress(),
                nodeStatusUpdate.monitorPort(),
                nodeStatusUpdate.initializationId(),
                NodeStateName.valueOf(nodeStatusUpdate.nodeState()),
                otherNodeStatus,
                nodeStatusUpdate.nodeIdentifier(),
                nodeStatusUpdate.currentProgression(),
                nodeStatusUpdate.totalProgression(),
                nodeStatusUpdate.criticalErrorMessage());
        // Replaces by address without comparing update times, so an out-of-order older update
        // overwrites a newer one.
        nodeStatusMap.put(nodeStatus.nodeAddress(), nodeStatus);
    }
}
