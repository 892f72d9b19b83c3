/*
 * Starts a new cluster generation from the primary. On entry a node that is no longer primary
 * drops to idle. Otherwise it collects every node whose reported state makes it ready for init. It
 * then sends each of them an init message that carries a fresh initialization id, the ordered
 * address list and that node's index in it. Finally it stores the id and list in the context as
 * the current topology and moves straight on to waiting for nodes to be ready to migrate. The
 * migrate and running states later read that topology.
 */
package io.lornelix.clustering.impl.cluster;

import io.lornelix.clustering.api.cluster.ClusterContext;
import io.lornelix.clustering.api.cluster.ClusterManager;
import io.lornelix.clustering.api.cluster.ClusterState;
import io.lornelix.clustering.api.cluster.ClusterStateName;
import io.lornelix.clustering.api.cluster.ReInitializeRequest;
import io.lornelix.clustering.api.node.NodeStatus;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InitializeClusterClusterState implements ClusterState {

    private static final Logger LOGGER = LogManager.getLogger(InitializeClusterClusterState.class);

    @Override
    public ClusterStateName clusterState() {
        return ClusterStateName.INITIALIZE_CLUSTER;
    }

    @Override
    public void onEnter(final ClusterManager manager, final ClusterContext context) {
        if (!ClusterStateHelper.isLocalNodePrimary(context)) {
            LOGGER.info("Node is no more primary, stop cluster management");
            manager.moveToState(ClusterStates.idle());
        } else {
            // allNodeStatus only returns statuses younger than the configured time-to-live, so
            // nodes that stopped reporting are left out of the new topology.
            final Collection<NodeStatus> readyForInitNodes = context.serverClusterStatus().allNodeStatus().stream()
                                                                     .filter(InitializeClusterClusterState::isReadyForInit)
                                                                     .collect(Collectors.toList());
            initCluster(context, readyForInitNodes);
            manager.moveToState(ClusterStates.waitNodesReadyToMigrate());
        }
    }

    /**
     * Nodes still starting up, loading, migrating or waiting for configuration are excluded. Nodes
     * already waiting, ready, serving or in error are included, so a failed node is re-initialized
     * with the rest. Any state not listed is logged and treated as not ready.
     */
    private static boolean isReadyForInit(final NodeStatus nodeStatus) {
        switch (nodeStatus.nodeState()) {
        case BOOTSTRAP:
        case INITIALIZE:
        case CONNECT_TO_NODES:
        case LOAD:
        case MIGRATE:
        case WAIT_FOR_CONFIGURATION:
            return false;

        case WAIT_FOR_INIT:
        case READY_TO_MIGRATE:
        case READY_TO_SERVE:
        case SERVE:
        case ERROR:
            return true;

        default:
            LOGGER.warn("Non managed node-state: {}, consider the node as not ready for init", nodeStatus.nodeState());
            return false;
        }
    }

    /**
     * The node id sent to each node is its position in the final address list, so it always
     * matches the ordering stored in the topology. The primary gets id 0 whenever it is in the
     * list.
     */
    private static void initCluster(final ClusterContext context, final Collection<NodeStatus> readyForInitNodes) {
        final List<String> nodeAddresses = buildNodeAddressList(context, readyForInitNodes);
        final String initializationId = UUID.randomUUID().toString();
        // Only RE_INIT_AND_RELOAD_WAREHOUSE turns on the reload; NOTHING and RE_INIT both send
        // false.
        final boolean reloadWarehouse =
                ReInitializeRequest.RE_INIT_AND_RELOAD_WAREHOUSE == context.reInitializeRequest();
        readyForInitNodes.forEach(nodeStatus -> {
            final int nodeId = nodeAddresses.indexOf(nodeStatus.nodeAddress());
            context.networkInterface()
                   .sendInitNode(nodeStatus.nodeAddress(), initializationId, nodeId, nodeAddresses, reloadWarehouse);
        });
        // The topology is stored after the messages are sent, so later states compare node reports
        // against this id and list.
        context.setCurrentClusterTopology(initializationId, nodeAddresses);
    }

    /**
     * Sorts the addresses, then swaps the primary into slot 0. For example, ["b","c","a"] with
     * primary "c" sorts to ["a","b","c"], and swapping slots 0 and 2 gives ["c","b","a"]. The
     * others therefore end up only mostly sorted. If the primary is already first (index 0) or
     * absent (index -1), the list is left as sorted.
     */
    private static List<String> buildNodeAddressList(final ClusterContext context,
                                                     final Collection<NodeStatus> allNodeStatus) {
        final List<String> nodeAddresses = allNodeStatus.stream()
                                                        .map(NodeStatus::nodeAddress)
                                                        .sorted()
                                                        .collect(Collectors.toList());
        // We have to ensure the primary node becomes the first node of the cluster
        final String primaryNodeAddress = context.nodeConfiguration().nodeAddress();
        final int primaryAddressIndex = nodeAddresses.indexOf(primaryNodeAddress);
        if (0 < primaryAddressIndex) {
            Collections.swap(nodeAddresses, 0, primaryAddressIndex);
        }
        return nodeAddresses;
    }

    @Override
    public void onExit(ClusterManager manager, ClusterContext context) {
        // Nothing to do
    }

    /**
     * A re-init is already in progress, so the reloadWarehouse flag of this request is discarded.
     */
    @Override
    public void handleReInitCluster(final ClusterManager manager,
                                    final ClusterContext context,
                                    final boolean reloadWarehouse) {
        LOGGER.info("Re-init requested but the cluster is already doing an initialization, ignore request");
    }
}
