package io.lornelix.yarn;

import org.apache.hadoop.yarn.api.records.Container;
import org.apache.hadoop.yarn.api.records.ContainerLaunchContext;
import org.apache.hadoop.yarn.client.api.AMRMClient.ContainerRequest;

/**
 * A node server run by GaYarn: its container, the context that starts it and what is asked of it.
 */
public class NodeServerLaunchContext {

  /**
   * A change asked for a node server, applied by the application master on its next pass.
   */
  public enum StatusRequest {
    STARTING,
    STOPPING
  }

  private final int id;
  private volatile Container container;
  private ContainerLaunchContext containerLaunchContext;
  private ContainerRequest containerRequest;
  private volatile StatusRequest statusRequest;
  private volatile boolean running;

  public NodeServerLaunchContext(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }

  public Container getContainer() {
    return container;
  }

  public void setContainer(Container container) {
    this.container = container;
  }

  public ContainerLaunchContext getContainerLaunchContext() {
    return containerLaunchContext;
  }

  public void setContainerLaunchContext(ContainerLaunchContext containerLaunchContext) {
    this.containerLaunchContext = containerLaunchContext;
  }

  public ContainerRequest getContainerRequest() {
    return containerRequest;
  }

  public void setContainerRequest(ContainerRequest containerRequest) {
    this.containerRequest = containerRequest;
  }

  /**
   * The host of the node's current container.
   */
  public String getHost() {
    return container.getNodeId().getHost();
  }

  public boolean isRunning() {
    return running;
  }

  public void setRunning(boolean running) {
    this.running = running;
  }

  public StatusRequest getStatusRequest() {
    return statusRequest;
  }

  public boolean hasStatusRequest(StatusRequest request) {
    return statusRequest == request;
  }

  public void setStatusRequest(StatusRequest statusRequest) {
    this.statusRequest = statusRequest;
  }

  public void removeStatusRequest() {
    this.statusRequest = null;
  }
}
