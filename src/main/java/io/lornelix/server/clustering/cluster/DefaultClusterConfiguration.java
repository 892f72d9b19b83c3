/*
 * Exposes two clustering timing options through ClusterConfiguration: the iteration step in
 * milliseconds and the re-initialize delay in seconds.
 */
package io.lornelix.server.clustering.cluster;

import static io.lornelix.conf.ConfNetworkOptions.CLUSTERING_CLUSTER_ITERATION_STEP_MS;
import static io.lornelix.conf.ConfNetworkOptions.CLUSTERING_CLUSTER_RE_INITIALIZE_DELAY_SEC;

import io.lornelix.clustering.api.cluster.ClusterConfiguration;

/**
 * Each getter reads its option on every call.
 */
public class DefaultClusterConfiguration implements ClusterConfiguration {
  @Override
  public long iterationStepMs() {
    return CLUSTERING_CLUSTER_ITERATION_STEP_MS.getLong();
  }

  @Override
  public long reInitializeDelaySec() {
    return CLUSTERING_CLUSTER_RE_INITIALIZE_DELAY_SEC.getLong();
  }
}
