/*
 * Supplies arbiter tuning values taken from configuration options. The class holds no state, and
 * each getter delegates to its own option on every call instead of storing a value.
 */
package io.lornelix.server.clustering.arbiter;

import static io.lornelix.conf.ConfNetworkOptions.CLUSTERING_ARBITER_COMPUTE_LOCAL_ELECTION_RESULT_TIMEOUT_SEC;
import static io.lornelix.conf.ConfNetworkOptions.CLUSTERING_ARBITER_ITERATION_STEP_MS;
import static io.lornelix.conf.ConfNetworkOptions.CLUSTERING_ARBITER_MAX_PRIMARY_STATUS_BEFORE_ELECTION_MS;
import static io.lornelix.conf.ConfNetworkOptions.CLUSTERING_ARBITER_PRIMARY_CHECK_STRATEGY;

import io.lornelix.clustering.api.arbiter.ArbiterConfiguration;

public class DefaultArbiterConfiguration implements ArbiterConfiguration {
  @Override
  public long iterationStepMs() {
    return CLUSTERING_ARBITER_ITERATION_STEP_MS.getLong();
  }

  @Override
  public long computeLocalElectionResultTimeoutSec() {
    return CLUSTERING_ARBITER_COMPUTE_LOCAL_ELECTION_RESULT_TIMEOUT_SEC.getLong();
  }

  @Override
  public String primaryCheckStrategy() {
    return CLUSTERING_ARBITER_PRIMARY_CHECK_STRATEGY.getString();
  }

  @Override
  public long maxPrimaryStatusAgeBeforeElectionMs() {
    return CLUSTERING_ARBITER_MAX_PRIMARY_STATUS_BEFORE_ELECTION_MS.getLong();
  }
}
