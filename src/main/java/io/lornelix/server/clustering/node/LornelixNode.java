/*
 * Drives a cluster node through its lifecycle steps: bootstrap starts local servers and services,
 * and initialize stops running work and applies a node id, an address list and the primary role.
 * After that, connectToOtherNodes, load, migrate and open act on the state that initialization
 * recorded. Each public step returns null. currentInitialize holds the latest initialization and
 * previousInitialize the last one that loaded the warehouse; comparing the two decides whether
 * load reloads the warehouse or skips it.
 */
package io.lornelix.server.clustering.node;

import static io.lornelix.conf.ConfWebOptions.UI_PORT;

import io.lornelix.KillQueryManager;
import io.lornelix.Schemas;
import io.lornelix.Swap;
import io.lornelix.TableLock;
import io.lornelix.admin.Auth;
import io.lornelix.admin.analyser.SmartScheduler;
import io.lornelix.admin.privilege.PrivilegeEntryPoint;
import io.lornelix.clustering.api.common.NodeConfiguration;
import io.lornelix.clustering.api.common.PrimaryNodeAddress;
import io.lornelix.conf.WarehouseConfiguration;
import io.lornelix.file.HadoopFile;
import io.lornelix.file.S3File;
import io.lornelix.hive.MasterHook;
import io.lornelix.metric.MetricFactory;
import io.lornelix.migration.MigrationHelper;
import io.lornelix.monitor.Web;
import io.lornelix.monitor.services.ExternalTableService;
import io.lornelix.server.Cluster;
import io.lornelix.server.HiveLink;
import io.lornelix.server.Master;
import io.lornelix.server.NodeServer;
import io.lornelix.server.PartitionManager;
import io.lornelix.server.RequestRunner;
import io.lornelix.server.comm.Init;
import io.lornelix.server.events.NotificationWatcher;
import io.lornelix.server.net.ConnectivityService;
import io.lornelix.server.net.NetworkManagerException;
import io.lornelix.server.spill.SpillMapFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LornelixNode {
  private static final Logger LOGGER = LogManager.getLogger(LornelixNode.class);
  /**
   * Length of each wait slice in stopAll; the loop keeps waiting in slices of this size until
   * every request has completed.
   */
  private static final long AWAIT_ALL_REQUEST_COMPLETED_TIMEOUT_MILLI = 10_000L;
  private static final String[] EMPTY_STRING_ARRAY = new String[0];
  private volatile InitializeInfo previousInitialize = null;
  /**
   * Placeholder until the first initialization: no nodes, node id -1, reload requested. With
   * previousInitialize still null, a load before any initialize still loads the warehouse.
   */
  private volatile InitializeInfo currentInitialize = new InitializeInfo(
      Collections.emptyList(),
      UUID.randomUUID().toString(),
      -1,
      true);
  private final NodeConfiguration nodeConfiguration;

  public LornelixNode(NodeConfiguration nodeConfiguration) {
    this.nodeConfiguration = nodeConfiguration;
  }

  String currentInitializationId() {
    return currentInitialize.initializationId();
  }

  public Object bootstrap() throws IOException {
    MasterHook.getInstance().setLink(new HiveLink());
    MasterHook.getInstance().setAuthentication(new Auth());

    HadoopFile.initLogin();
    SpillMapFactory.checkSpillPathIsSupported();
    NodeServer.startCommandListener();
    PrivilegeEntryPoint.init();
    ExternalTableService.loadConfigurationAtStartup();
    Swap.init();
    if (WarehouseConfiguration.getInstance().isS3()) {
      S3File.cleanUpOldFiles();
    }

    NodeServer.startServer();

    // Start web
    int webuiPort = UI_PORT.getInt();
    if (webuiPort > 0) {
      LOGGER.info("Starting Monitor on " + webuiPort);
      Web.get();
    }

    LOGGER.info("Starting services..");
    Cluster.getInstance().getServices().startServices();

    LOGGER.info("Creating master..");
    Master.get();
    return null;
  }

  public Object initialize(
      String initializationId,
      int nodeId,
      List<String> nodeAddresses,
      boolean reloadWarehouse) throws IOException, InterruptedException {
    // New requests are refused while running ones are cancelled and cluster state is rebuilt. They
    // are accepted again only after doInitialize returns.
    RequestRunner.disable();
    stopAll();
    doInitialize(initializationId, nodeId, nodeAddresses, reloadWarehouse);
    RequestRunner.enable();
    return null;
  }

  private static void stopAll() throws IOException, InterruptedException {
    Master.get().closeAllRequests("Server is initializing, cancelling request");
    Cluster.getInstance().getServices().stopRunningProcesses();
    KillQueryManager.getInstance().clear();
    // No overall limit: this waits in ten-second slices and logs once per slice until all requests
    // finish.
    while (!RequestRunner.awaitAllRequestCompleted(AWAIT_ALL_REQUEST_COMPLETED_TIMEOUT_MILLI)) {
      LOGGER.info("Waiting for all requests to stop");
    }
  }

  public void doInitialize(
      String initializationId,
      int nodeId,
      List<String> nodeAddresses,
      boolean reloadWarehouse) throws IOException {
    ConnectivityService.instance().stopAll();
    // Recorded before the primary lookup. If no primary is configured, the exception leaves the
    // new info stored while the cluster state stays unchanged.
    currentInitialize = new InitializeInfo(nodeAddresses, initializationId, nodeId, reloadWarehouse);
    String primaryNodeAddress = nodeConfiguration.primaryNodeAddress()
        .map(PrimaryNodeAddress::address)
        .orElseThrow(() -> new IllegalStateException("Primary-node-address is not configured"));
    // The primary comparison here ignores case.
    boolean isPrimary = nodeConfiguration.nodeAddress().equalsIgnoreCase(primaryNodeAddress);
    Cluster.getInstance().getHost().setHostIdentifier(nodeId);
    Cluster.getInstance().getHost().setPrimaryMaster(isPrimary);
    // Running and configured nodes each get their own copy of the list, so a change to one list
    // does not show in the other or in the caller's list.
    Cluster.getInstance().getNodes().setRunningNodes(new ArrayList<>(nodeAddresses));
    Cluster.getInstance().getNodes().setConfiguredNodes(new ArrayList<>(nodeAddresses));
    Cluster.getInstance().getNodes().setCurrentPrimaryMaster(primaryNodeAddress);
    Cluster.getInstance().getNodes().updatePrimary();
    Cluster.getInstance().load();
    // The partition count per node is reset from the number of addresses; for example, three
    // addresses give 3.
    PartitionManager.resetNbPartsByNode(nodeAddresses.size());
    MetricFactory.getGlobalLimitChecker().clean();
  }

  public Object connectToOtherNodes() throws NetworkManagerException {
    // Uses the addresses from the last doInitialize; before any initialization the list is empty,
    // so the array has no entries.
    String[] runningNodes = currentInitialize.nodeAddresses().toArray(EMPTY_STRING_ARRAY);
    ConnectivityService.instance().runningNodesUpdated(runningNodes);
    return null;
  }

  public Object load() throws IOException, InterruptedException {
    // When a load is needed, the warehouse loads on its own thread while the next three steps run,
    // and this method joins that thread before returning.
    Thread loadWarehouseThread = loadWarehouse();
    Init.registerZoo();
    TableLock.getInstance().resetLocks();
    Cluster.getInstance().endStart();
    if (null != loadWarehouseThread) {
      loadWarehouseThread.join();
    }
    return null;
  }

  private Thread loadWarehouse() throws IOException {
    if (needLoadWarehouse()) {
      LOGGER.info("Warehouse loading is needed");
      // previousInitialize moves forward only when a load actually happens, so later checks
      // compare against the last initialization that loaded the warehouse.
      previousInitialize = currentInitialize;
      return Schemas.init();
    } else {
      LOGGER.info("Warehouse loading is not needed, skip it");
      return null;
    }
  }

  /**
   * A reload happens when it is requested, when there has been no earlier load, or when the node
   * id or the node count changed. For example, previous id 2 with 3 nodes against current id 2
   * with 4 nodes reloads, but 3 different addresses with the same count and id skip the load,
   * because addresses are not compared.
   */
  private boolean needLoadWarehouse() {
    if (currentInitialize.reloadWarehouse()) {
      return true;
    }
    if (null == previousInitialize) {
      return true;
    }
    List<String> currentNodes = currentInitialize.nodeAddresses();
    List<String> previousNodes = previousInitialize.nodeAddresses();
    return currentInitialize.nodeId() != previousInitialize.nodeId() || currentNodes.size() != previousNodes.size();
  }

  public Object migrate() throws IOException {
    MigrationHelper.saveMetadata();
    return null;
  }

  public Object open() {
    NotificationWatcher.getInstance().asyncComputeNotificationIfOutdated();
    SmartScheduler.getInstance();
    return null;
  }
}
