/*
 * Publishes this node's status to the configured primary node and records whether the send
 * succeeded. publishNodeStatus hands the message to the network interface; the completion callback
 * logs the outcome and stores a PrimaryStatus built from the address and the success flag.
 */
package io.lornelix.clustering.impl.node;

import io.lornelix.clustering.api.common.NodeConfiguration;
import io.lornelix.clustering.api.common.PrimaryNodeAddress;
import io.lornelix.clustering.api.common.PrimaryStatus;
import io.lornelix.clustering.api.node.ClientClusterStatus;
import io.lornelix.clustering.api.node.ClientClusterStatusNetworkInterface;
import io.lornelix.clustering.api.node.NodeStatus;
import io.netty.channel.ChannelFuture;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SimpleClientClusterStatus implements ClientClusterStatus {

  private static final Logger LOGGER = LogManager.getLogger(SimpleClientClusterStatus.class);

  private final ClientClusterStatusNetworkInterface networkInterface;
  private final NodeConfiguration nodeConfiguration;

  public SimpleClientClusterStatus(
      ClientClusterStatusNetworkInterface networkInterface, NodeConfiguration nodeConfiguration) {
    this.networkInterface = networkInterface;
    this.nodeConfiguration = nodeConfiguration;
  }

  @Override
  public void publishNodeStatus(NodeStatus nodeStatus) {
    // When no primary address is configured, nothing is sent and the stored primary status is left
    // unchanged.
    nodeConfiguration
        .primaryNodeAddress()
        .ifPresent(
            primaryNodeAddress ->
                networkInterface.sendUpdateNodeStatus(
                    primaryNodeAddress.address(),
                    nodeStatus,
                    future -> publishNodeStatusListener(primaryNodeAddress, (ChannelFuture) future)));
  }

  private void publishNodeStatusListener(PrimaryNodeAddress primaryNodeAddress, ChannelFuture future) {
    if (future.isSuccess()) {
      LOGGER.debug("Successfully sent node-status to primary-node: {}", primaryNodeAddress.address());
    }
    else {
      LOGGER.warn("Failed to send node-status to primary-node: {}", primaryNodeAddress.address(), future.cause());
    }

    // Runs on both outcomes, so a failed send stores false and a later successful send stores true
    // again.
    nodeConfiguration.primaryStatusStorage().updatePrimaryStatus(new PrimaryStatus(primaryNodeAddress, future.isSuccess()));
  }
}
