/*
 * The outgoing side sends orders from the primary: InitNode to one node, and MigrateCluster,
 * OpenCluster and SuspendCluster to a list of nodes. Each order carries the initialization id and
 * goes through the private send helper. The incoming side unpacks each protobuf message and hands
 * its fields to ClusteringService. Status updates go to serverClusterStatus, ReInitCluster goes to
 * clusterManager, and the four node orders go to nodeManager.
 */
package io.lornelix.server.clustering.cluster;

import io.lornelix.clustering.api.cluster.ClusterNetworkInterface;
import io.lornelix.clustering.api.common.NodeStatusUpdate;
import io.lornelix.server.clustering.ClusteringService;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.InitNode;
import io.lornelix.server.net.message.MigrateCluster;
import io.lornelix.server.net.message.OpenCluster;
import io.lornelix.server.net.message.ReInitCluster;
import io.lornelix.server.net.message.SuspendCluster;
import io.lornelix.server.net.message.UpdateNodeStatus;

import java.util.List;

import com.google.protobuf.Message;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The orders of the primary to the nodes, and the messages that drive the cluster and node
 * managers of this node.
 */
public class DefaultClusterNetworkInterface implements ClusterNetworkInterface {
  private static final Logger LOGGER = LogManager.getLogger(DefaultClusterNetworkInterface.class);

  @Override
  public void sendInitNode(String nodeAddress, String initializationId, int nodeId, List<String> nodeAddresses, boolean reloadWarehouse) {
    send(nodeAddress, InitNode.newBuilder()
        .setInitializationId(initializationId)
        .setNodeId(nodeId)
        .addAllNodeAddresses(nodeAddresses)
        .setReloadWarehouse(reloadWarehouse)
        .build());
  }

  @Override
  public void sendMigrateCluster(List<String> nodeAddresses, String initializationId) {
    // A new message is built for each address inside the lambda, and an empty list sends nothing.
    nodeAddresses.forEach(nodeAddress -> send(nodeAddress, MigrateCluster.newBuilder().setInitializationId(initializationId).build()));
  }

  @Override
  public void sendOpenCluster(List<String> nodeAddresses, String initializationId) {
    nodeAddresses.forEach(nodeAddress -> send(nodeAddress, OpenCluster.newBuilder().setInitializationId(initializationId).build()));
  }

  @Override
  public void sendSuspendCluster(List<String> nodeAddresses, String initializationId) {
    nodeAddresses.forEach(nodeAddress -> send(nodeAddress, SuspendCluster.newBuilder().setInitializationId(initializationId).build()));
  }

  /**
   * Returns before the send completes; a failure is only logged and is not signalled to the
   * caller.
   */
  private static void send(String nodeAddress, Message message) {
    NetworkService.instance().sendToAddress(nodeAddress, message).addListener(future -> {
      if (!future.isSuccess()) {
        // The descriptor name puts the protobuf message type, such as OpenCluster, in the log. The
        // cause is the extra last argument, so Log4j prints its stack trace.
        LOGGER.warn("Failed to send {} to node {}", message.getDescriptorForType().getName(), nodeAddress, future.cause());
      }
    });
  }

  @NetMessageHandler
  public static void onUpdateNodeStatus(int nodeId, UpdateNodeStatus status) {
    // The has-checks turn absent optional fields back into null, which matches the sender, since
    // it sets those fields only when they are non-null. The node state and the remote node
    // statuses arrive as enum names.
    ClusteringService.instance().serverClusterStatus().handleUpdateNodeStatus(new NodeStatusUpdate(
        status.getUpdateTime(),
        status.getNodeAddress(),
        status.getMonitorPort(),
        status.hasInitializationId() ? status.getInitializationId() : null,
        status.getNodeState(),
        status.getRemoteNodeStatusMap(),
        status.getNodeIdentifier(),
        status.getCurrentProgression(),
        status.getTotalProgression(),
        status.hasCriticalErrorMessage() ? status.getCriticalErrorMessage() : null));
  }

  @NetMessageHandler
  public static void onReInitCluster(int nodeId, ReInitCluster reInitCluster) {
    // Only the reload-warehouse flag travels with this message.
    ClusteringService.instance().clusterManager().handleReInitCluster(reInitCluster.getReloadWarehouse());
  }

  @NetMessageHandler
  public static void onInitNode(int nodeId, InitNode initNode) {
    // The node id passed on is the one inside the message, not the handler's nodeId parameter.
    ClusteringService.instance().nodeManager().handleInitNode(initNode.getInitializationId(), initNode.getNodeId(),
        initNode.getNodeAddressesList(), initNode.getReloadWarehouse());
  }

  @NetMessageHandler
  public static void onMigrateCluster(int nodeId, MigrateCluster migrateCluster) {
    ClusteringService.instance().nodeManager().handleMigrateCluster(migrateCluster.getInitializationId());
  }

  @NetMessageHandler
  public static void onOpenCluster(int nodeId, OpenCluster openCluster) {
    ClusteringService.instance().nodeManager().handleOpenCluster(openCluster.getInitializationId());
  }

  @NetMessageHandler
  public static void onSuspendCluster(int nodeId, SuspendCluster suspendCluster) {
    ClusteringService.instance().nodeManager().handleSuspendCluster(suspendCluster.getInitializationId());
  }
}
