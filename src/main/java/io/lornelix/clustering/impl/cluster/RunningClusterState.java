/*
 * Steady state of a managed cluster. On entry it clears any pending re-init request and sends an
 * open-cluster message to the current topology. It then runs a health check that reschedules
 * itself every iteration step while all is well. Each check leaves the state on the first problem
 * found, in this order: the node lost primacy, a re-init was requested, a topology node is
 * missing, a node waits for init, a node is in error, or nodes are not connected to each other.
 * Re-init requests received here are only stored in the context, and the next health check acts on
 * them.
 */
package io.lornelix.clustering.impl.cluster;

import io.lornelix.clustering.api.cluster.ClusterContext;
import io.lornelix.clustering.api.cluster.ClusterManager;
import io.lornelix.clustering.api.cluster.ClusterState;
import io.lornelix.clustering.api.cluster.ClusterStateName;
import io.lornelix.clustering.api.cluster.ReInitializeRequest;
import io.lornelix.clustering.api.common.RemoteNodeStatus;
import io.lornelix.clustering.api.node.NodeStateName;
import io.lornelix.clustering.api.node.NodeStatus;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RunningClusterState implements ClusterState {

    private static final Logger LOGGER = LogManager.getLogger(RunningClusterState.class);

    @Override
    public ClusterStateName clusterState() {
        return ClusterStateName.RUNNING;
    }

    @Override
    public void onEnter(final ClusterManager manager, final ClusterContext context) {
        // Cleared before the first health check, so a request left over from before this entry
        // cannot immediately restart initialization.
        context.setReInitializeRequest(ReInitializeRequest.NOTHING);
        openCluster(context);
        checkClusterHealth(manager, context);
    }

    private static void openCluster(final ClusterContext context) {
        final String initializationId = context.currentInitializationId();
        final List<String> nodeAddresses = context.currentNodesConfiguration();
        context.networkInterface().sendOpenCluster(nodeAddresses, initializationId);
    }

    /**
     * Each branch either changes state or schedules the next call, never both, so exactly one
     * pending check exists while the state is active.
     */
    private static void checkClusterHealth(final ClusterManager manager, final ClusterContext context) {
        if (!ClusterStateHelper.isLocalNodePrimary(context)) {
            LOGGER.info("Node is no more primary, stop cluster management");
            manager.moveToState(ClusterStates.idle());
        } else if (ReInitializeRequest.NOTHING != context.reInitializeRequest()) {
            LOGGER.info("Re-init requested: {}", context.reInitializeRequest());
            manager.moveToState(ClusterStates.initializeCluster());
        } else {
            // Test missing nodes
            final Collection<String> missingNodes;
            final Collection<String> nodesPendingForInit;
            final Collection<String> nodesInError;
            final Map<String, Collection<String>> disconnectedNodes;
            // Missing or failed nodes suspend service before re-init. A node waiting for init
            // leads instead to serve-and-wait-init, which keeps serving during the delay.
            if (!(missingNodes = missingNodes(context)).isEmpty()) {
                LOGGER.info("At least one node ({}) is missing, suspend & re-init cluster", missingNodes);
                manager.moveToState(ClusterStates.suspendAndWaitInit());

                // Test nodes waiting for init
            } else if (!(nodesPendingForInit = nodesPendingForInit(context)).isEmpty()) {
                LOGGER.info("At least one node ({}) is waiting for initialization, re-init cluster", nodesPendingForInit);
                manager.moveToState(ClusterStates.serveAndWaitInit());

                // Test node in error
            } else if (!(nodesInError = nodesInError(context)).isEmpty()) {
                LOGGER.info("At least one node ({}) is in error, suspend & re-init cluster", nodesInError);
                manager.moveToState(ClusterStates.suspendAndWaitInit());

                // Test nodes connected together
            } else if (!(disconnectedNodes = disconnectedNodes(context)).isEmpty()) {
                LOGGER.info("Some nodes ({}) are not properly connected together, suspend & re-init cluster",
                        disconnectedNodes);
                manager.moveToState(ClusterStates.suspendAndWaitInit());
            } else {
                LOGGER.debug("All nodes are fine, check again cluster health later");
                manager.schedule(() -> checkClusterHealth(manager, context),
                        context.configuration().iterationStepMs(), TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * A topology node counts as alive only if it reported within the TTL and carries the current
     * initialization id. A node still reporting an older id is therefore missing. For example,
     * topology ["a","b"] with only "a" on the current id yields ["b"].
     */
    private static Collection<String> missingNodes(final ClusterContext context) {
        final String currentInitializationId = context.currentInitializationId();
        final Set<String> aliveNodes = context.serverClusterStatus().allNodeStatus().stream()
                                              .filter(nodeStatus -> Objects.equals(currentInitializationId,
                                                      nodeStatus.initializationId()))
                                              .map(NodeStatus::nodeAddress)
                                              .collect(Collectors.toSet());
        return context.currentNodesConfiguration().stream()
                      .filter(node -> !aliveNodes.contains(node))
                      .collect(Collectors.toList());
    }

    /**
     * Scans all recent statuses, not just topology members, so a new node asking to join also
     * triggers a re-init.
     */
    private static Collection<String> nodesPendingForInit(final ClusterContext context) {
        return context.serverClusterStatus().allNodeStatus().stream()
                      .filter(nodeStatus -> NodeStateName.WAIT_FOR_INIT == nodeStatus.nodeState())
                      .map(NodeStatus::nodeAddress)
                      .collect(Collectors.toList());
    }

    private static Collection<String> nodesInError(final ClusterContext context) {
        return context.serverClusterStatus().allNodeStatus().stream()
                      .filter(nodeStatus -> NodeStateName.ERROR == nodeStatus.nodeState())
                      .map(NodeStatus::nodeAddress)
                      .collect(Collectors.toList());
    }

    /**
     * Nodes still in BOOTSTRAP are skipped. Only nodes with at least one unconnected peer are
     * kept, mapped to those peers. Collectors.toMap throws IllegalStateException if two statuses
     * share an address.
     */
    private static Map<String, Collection<String>> disconnectedNodes(final ClusterContext context) {
        final Map<String, Collection<String>> nodesWithDisconnectedPeers =
                context.serverClusterStatus().allNodeStatus().stream()
                       .filter(nodeStatus -> NodeStateName.BOOTSTRAP != nodeStatus.nodeState())
                       .collect(Collectors.toMap(NodeStatus::nodeAddress,
                               nodeStatus -> disconnectedRemoteNodes(context, nodeStatus)));
        return nodesWithDisconnectedPeers.entrySet().stream()
                                         .filter(entry -> !entry.getValue().isEmpty())
                                         .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Checks every topology address against this node's view. An address missing from its remote
     * map counts as NOT_CONNECTED, so a peer it has never heard of also marks it as disconnected.
     */
    private static Collection<String> disconnectedRemoteNodes(final ClusterContext context,
                                                              final NodeStatus nodeStatus) {
        final List<String> currentNodesConfiguration = context.currentNodesConfiguration();
        final Map<String, RemoteNodeStatus> remoteNodeStatus = nodeStatus.remoteNodeStatus();
        return currentNodesConfiguration.stream()
                                        .filter(nodeAddress -> RemoteNodeStatus.CONNECTED !=
                                                remoteNodeStatus.getOrDefault(nodeAddress,
                                                        RemoteNodeStatus.NOT_CONNECTED))
                                        .collect(Collectors.toList());
    }

    @Override
    public void onExit(final ClusterManager manager, final ClusterContext context) {
        // Nothing to do
    }

    /**
     * Only records the request; checkClusterHealth picks it up on its next run and moves to
     * initialization, where the reload flag is read from the context.
     */
    @Override
    public void handleReInitCluster(final ClusterManager manager,
                                    final ClusterContext context,
                                    final boolean reloadWarehouse) {
        final ReInitializeRequest reInitializeRequest;
        if (reloadWarehouse) {
            reInitializeRequest = ReInitializeRequest.RE_INIT_AND_RELOAD_WAREHOUSE;
        } else {
            reInitializeRequest = ReInitializeRequest.RE_INIT;
        }
        context.setReInitializeRequest(reInitializeRequest);
    }
}
