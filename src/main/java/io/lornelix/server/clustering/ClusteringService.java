/*
 * Builds one process-wide set of clustering components and keeps them for the life of the class. A
 * cluster manager, an arbiter manager and a node manager all share one NodeConfiguration, and the
 * cluster manager also gets the server cluster status. Everything is built once, while the class
 * is being initialized. Each manager's factory gets the same single-threaded scheduled executor,
 * and each manager's run method is queued on it. That one thread also carries configure requests,
 * a self-rescheduling publish of node status to the client cluster status, and a self-rescheduling
 * debug dump of every node status on the primary.
 */
package io.lornelix.server.clustering;

import static io.lornelix.conf.ConfNetworkOptions.CLUSTERING_LOG_CLUSTER_STATUS_PERIOD_MS;
import static io.lornelix.conf.ConfNetworkOptions.CLUSTERING_NODE_ITERATION_STEP_MS;
import static io.lornelix.conf.ConfNetworkOptions.CLUSTERING_PUBLISH_STATUS_PERIOD_MS;

import io.lornelix.clustering.api.arbiter.ArbiterConfiguration;
import io.lornelix.clustering.api.arbiter.ArbiterManager;
import io.lornelix.clustering.api.arbiter.ArbiterNetworkInterface;
import io.lornelix.clustering.api.cluster.ClusterConfiguration;
import io.lornelix.clustering.api.cluster.ClusterManager;
import io.lornelix.clustering.api.cluster.ClusterNetworkInterface;
import io.lornelix.clustering.api.cluster.ServerClusterStatus;
import io.lornelix.clustering.api.cluster.ServerClusterStatusConfiguration;
import io.lornelix.clustering.api.common.NodeConfiguration;
import io.lornelix.clustering.api.common.PrimaryNodeAddress;
import io.lornelix.clustering.api.common.PrimaryStatusStorage;
import io.lornelix.clustering.api.node.ClientClusterStatus;
import io.lornelix.clustering.api.node.ClientClusterStatusNetworkInterface;
import io.lornelix.clustering.api.node.NodeInterface;
import io.lornelix.clustering.api.node.NodeManager;
import io.lornelix.clustering.api.node.NodeStatusPublisher;
import io.lornelix.clustering.impl.arbiter.ArbiterManagers;
import io.lornelix.clustering.impl.cluster.ClusterManagers;
import io.lornelix.clustering.impl.cluster.DefaultServerClusterStatusConfiguration;
import io.lornelix.clustering.impl.cluster.SimpleServerClusterStatus;
import io.lornelix.clustering.impl.common.SimpleNodeConfiguration;
import io.lornelix.clustering.impl.common.SimplePrimaryStatusStorage;
import io.lornelix.clustering.impl.node.NodeManagers;
import io.lornelix.clustering.impl.node.SimpleClientClusterStatus;
import io.lornelix.clustering.impl.node.SimpleNodeStatusPublisher;
import io.lornelix.server.clustering.arbiter.DefaultArbiterConfiguration;
import io.lornelix.server.clustering.arbiter.DefaultArbiterNetworkInterface;
import io.lornelix.server.clustering.cluster.DefaultClusterConfiguration;
import io.lornelix.server.clustering.cluster.DefaultClusterNetworkInterface;
import io.lornelix.server.clustering.node.DefaultClientClusterStatusNetworkInterface;
import io.lornelix.server.clustering.node.LornelixNodeInterface;
import io.lornelix.util.NamedThreadFactory;

import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ClusteringService {
  private static final Logger LOGGER = LogManager.getLogger(ClusteringService.class);
  /**
   * One thread for all clustering work, so tasks given to this executor never overlap. It must
   * stay declared before INSTANCE: static fields initialize in text order, and the constructor
   * uses this executor, so the other order would give the managers null.
   */
  private static final ScheduledExecutorService SCHEDULED_EXECUTOR_SERVICE = Executors.newSingleThreadScheduledExecutor(
      new NamedThreadFactory("ClusteringService"));
  /**
   * Eager singleton, created when the class is first initialized; instance() just returns it.
   */
  private static final ClusteringService INSTANCE = new ClusteringService();
  private final NodeConfiguration nodeConfiguration;
  private final ServerClusterStatus serverClusterStatus;
  private final ArbiterManager arbiterManager;
  private final ClusterManager clusterManager;
  private final NodeManager nodeManager;

  private ClusteringService() {
    ClusterConfiguration clusterConfiguration = new DefaultClusterConfiguration();
    ArbiterConfiguration arbiterConfiguration = new DefaultArbiterConfiguration();
    ServerClusterStatusConfiguration serverClusterStatusConfiguration = new DefaultServerClusterStatusConfiguration();
    PrimaryStatusStorage primaryStatusStorage = new SimplePrimaryStatusStorage();
    // This one NodeConfiguration is shared by the client cluster status, all three managers and
    // the node interface, so an update made through configure reaches all of them. The iteration
    // step option is read once, here.
    this.nodeConfiguration = new SimpleNodeConfiguration(primaryStatusStorage,
        CLUSTERING_NODE_ITERATION_STEP_MS.getLong());
    ClientClusterStatusNetworkInterface clientClusterStatusNetworkInterface = new DefaultClientClusterStatusNetworkInterface();
    ClientClusterStatus clientClusterStatus = new SimpleClientClusterStatus(clientClusterStatusNetworkInterface,
        nodeConfiguration);
    this.serverClusterStatus = new SimpleServerClusterStatus(serverClusterStatusConfiguration);
    ClusterNetworkInterface clusterNetworkInterface = new DefaultClusterNetworkInterface();
    this.clusterManager = ClusterManagers.createClusterManager(
        SCHEDULED_EXECUTOR_SERVICE,
        clusterConfiguration,
        clusterNetworkInterface,
        serverClusterStatus,
        nodeConfiguration);
    // Queued run tasks execute in submission order on the single thread: cluster, then arbiter,
    // then node. A task can start before this constructor has finished building the later
    // managers.
    SCHEDULED_EXECUTOR_SERVICE.execute(clusterManager::run);
    ArbiterNetworkInterface arbiterNetworkInterface = new DefaultArbiterNetworkInterface();
    this.arbiterManager = ArbiterManagers.createArbiterManager(
        SCHEDULED_EXECUTOR_SERVICE,
        arbiterConfiguration,
        arbiterNetworkInterface,
        nodeConfiguration);
    SCHEDULED_EXECUTOR_SERVICE.execute(arbiterManager::run);
    NodeInterface nodeInterface = new LornelixNodeInterface(nodeConfiguration);
    this.nodeManager = NodeManagers.createNodeManager(
        SCHEDULED_EXECUTOR_SERVICE,
        nodeConfiguration,
        nodeInterface);
    SCHEDULED_EXECUTOR_SERVICE.execute(nodeManager::run);
    NodeStatusPublisher nodeStatusPublisher = new SimpleNodeStatusPublisher(nodeManager, clientClusterStatus);
    // Both periodic chains start here. The first logClusterStatus pass runs on the constructing
    // thread, and each later pass runs on the executor.
    schedulePublishNodeStatus(nodeStatusPublisher);
    logClusterStatus(nodeConfiguration, serverClusterStatus);
  }

  public static ClusteringService instance() {
    return INSTANCE;
  }

  public NodeConfiguration nodeConfiguration() {
    return nodeConfiguration;
  }

  public ServerClusterStatus serverClusterStatus() {
    return serverClusterStatus;
  }

  public ArbiterManager arbiterManager() {
    return arbiterManager;
  }

  public ClusterManager clusterManager() {
    return clusterManager;
  }

  public NodeManager nodeManager() {
    return nodeManager;
  }

  /**
   * Asynchronous: this returns before the configuration changes. The update is ordered after any
   * task already queued on the clustering thread. The returned Future is discarded, so an
   * exception from setConfiguration does not reach the caller.
   */
  public void configure(String nodeAddress, String primaryNodeAddress) {
    SCHEDULED_EXECUTOR_SERVICE.submit(() -> nodeConfiguration.setConfiguration(nodeAddress, primaryNodeAddress));
  }

  /**
   * A one-shot delay that publishNodeStatus re-arms after each publish, so the period is measured
   * from the end of one publish to the start of the next. For example, with 1000 ms and a 200 ms
   * publish, publishes start at about 1000, 2200 and 3400 ms.
   */
  private static void schedulePublishNodeStatus(NodeStatusPublisher nodeStatusPublisher) {
    SCHEDULED_EXECUTOR_SERVICE.schedule(() -> publishNodeStatus(nodeStatusPublisher),
        CLUSTERING_PUBLISH_STATUS_PERIOD_MS.getLong(), TimeUnit.MILLISECONDS);
  }

  private static void publishNodeStatus(NodeStatusPublisher nodeStatusPublisher) {
    nodeStatusPublisher.publishStatus();
    // Re-arming comes after publishStatus, so an exception thrown there skips this call and no
    // further publish is scheduled.
    schedulePublishNodeStatus(nodeStatusPublisher);
  }

  private static void logClusterStatus(NodeConfiguration nodeConfiguration, ServerClusterStatus serverClusterStatus) {
    // When no primary address is set, nothing is logged, but the chain below still re-arms, so
    // logging begins once a primary is configured.
    nodeConfiguration.primaryNodeAddress()
        .map(PrimaryNodeAddress::address)
        .ifPresent(primaryNodeAddress -> logClusterStatus(nodeConfiguration, serverClusterStatus, primaryNodeAddress));
    SCHEDULED_EXECUTOR_SERVICE.schedule(() -> logClusterStatus(nodeConfiguration, serverClusterStatus),
        CLUSTERING_LOG_CLUSTER_STATUS_PERIOD_MS.getLong(), TimeUnit.MILLISECONDS);
  }

  private static void logClusterStatus(
      NodeConfiguration nodeConfiguration,
      ServerClusterStatus serverClusterStatus,
      String primaryNodeAddress) {
    // Only the node whose address equals the primary address exactly, case included, dumps the
    // statuses. The debug check comes first, so nothing is read from the status when debug logging
    // is off.
    if (LOGGER.isDebugEnabled() && Objects.equals(nodeConfiguration.nodeAddress(), primaryNodeAddress)) {
      LOGGER.debug("### Nodes Status ({})", serverClusterStatus.allNodeStatus().size());
      serverClusterStatus.allNodeStatus().forEach(nodeStatus -> LOGGER.debug("# {}", nodeStatus));
    }
  }
}
