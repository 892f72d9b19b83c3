/*
 * Timing and strategy settings the arbiter states read while checking and electing a primary.
 */
package io.lornelix.clustering.api.arbiter;

public interface ArbiterConfiguration {

    long iterationStepMs();

    long computeLocalElectionResultTimeoutSec();

    String primaryCheckStrategy();

    long maxPrimaryStatusAgeBeforeElectionMs();
}
