/*
 * Adapts NodeInterface to a LornelixNode built from the node configuration. The lifecycle calls
 * (bootstrap, initialize, connectToOtherNodes, load, migrate, open) are passed straight to that
 * node and their results are returned unchanged. The status queries read process-wide state
 * instead: the web UI port option, the schema initialization progress, the cluster's critical
 * error and the connectivity service's view of the remote nodes. Only initialize adds a step of
 * its own.
 */
package io.lornelix.server.clustering.node;

import io.lornelix.Schemas;
import io.lornelix.clustering.api.common.NodeConfiguration;
import io.lornelix.clustering.api.common.RemoteNodeStatus;
import io.lornelix.clustering.api.node.NodeInterface;
import io.lornelix.conf.ConfWebOptions;
import io.lornelix.server.Cluster;
import io.lornelix.server.net.ConnectivityService;

import java.util.List;
import java.util.Map;

/**
 * Drives the LornelixNode of this process for the node manager.
 */
public class LornelixNodeInterface implements NodeInterface {

  /**
   * One node per interface instance, created in the constructor.
   */
  private final LornelixNode lornelixNode;

  public LornelixNodeInterface(NodeConfiguration nodeConfiguration) {
    this.lornelixNode = new LornelixNode(nodeConfiguration);
  }

  @Override
  public Object bootstrap() throws Exception {
    return lornelixNode.bootstrap();
  }

  @Override
  public Object initialize(String initializationId, int nodeId, List<String> nodeAddresses, boolean reloadWarehouse) throws Exception {
    Object result = lornelixNode.initialize(initializationId, nodeId, nodeAddresses, reloadWarehouse);
    // This is recorded only after the node's initialize returns. If that call throws, the cluster
    // keeps its previous initialization id.
    Cluster.getInstance().getStatus().setCurrentInitializationId(initializationId);
    return result;
  }

  @Override
  public Object connectToOtherNodes() throws Exception {
    return lornelixNode.connectToOtherNodes();
  }

  @Override
  public Object load() throws Exception {
    return lornelixNode.load();
  }

  @Override
  public Object migrate() throws Exception {
    return lornelixNode.migrate();
  }

  @Override
  public Object open() {
    return lornelixNode.open();
  }

  @Override
  public int monitorPort() {
    // The monitor port reported to the primary is the web UI port.
    return ConfWebOptions.UI_PORT.getInt();
  }

  @Override
  public long[] progression() {
    return Schemas.initializationProgress();
  }

  @Override
  public String criticalErrorMessage() {
    return Cluster.getInstance().getStatus().getCriticalError();
  }

  @Override
  public Map<String, RemoteNodeStatus> remoteNodeStatus() {
    return ConnectivityService.instance().remoteNodeStatus();
  }
}
