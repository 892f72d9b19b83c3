/*
 * Copies a NodeStatus into an UpdateNodeStatus protobuf message and sends it to the primary's
 * address. The caller's listener is attached to the send future, so the caller learns whether the
 * send succeeded. Enum values, meaning the node state and each remote node status, are sent as
 * their names.
 */
package io.lornelix.server.clustering.node;

import io.lornelix.clustering.api.node.ClientClusterStatusNetworkInterface;
import io.lornelix.clustering.api.node.NodeStatus;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.message.UpdateNodeStatus;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

/**
 * Sends the status of this node to the primary.
 */
public class DefaultClientClusterStatusNetworkInterface implements ClientClusterStatusNetworkInterface {

  @Override
  public void sendUpdateNodeStatus(String primaryNodeAddress, NodeStatus nodeStatus,
      GenericFutureListener<? extends Future<? super Void>> listener) {
    UpdateNodeStatus.Builder builder = UpdateNodeStatus.newBuilder()
        .setUpdateTime(nodeStatus.updateTime())
        .setNodeAddress(nodeStatus.nodeAddress())
        .setMonitorPort(nodeStatus.monitorPort())
        .setNodeState(nodeStatus.nodeState().name())
        .setNodeIdentifier(nodeStatus.nodeIdentifier())
        .setCurrentProgression(nodeStatus.currentProgression())
        .setTotalProgression(nodeStatus.totalProgression());
    // Protobuf builder setters throw on null, so the two optional fields are set only when
    // present. The receiver reads a missing field back as null.
    if (null != nodeStatus.initializationId()) {
      builder.setInitializationId(nodeStatus.initializationId());
    }
    if (null != nodeStatus.criticalErrorMessage()) {
      builder.setCriticalErrorMessage(nodeStatus.criticalErrorMessage());
    }
    nodeStatus.remoteNodeStatus().forEach((address, status) -> builder.putRemoteNodeStatus(address, status.name()));
    // The listener fires once the send completes, whether it succeeded or failed.
    NetworkService.instance().sendToAddress(primaryNodeAddress, builder.build()).addListener(listener);
  }
}
