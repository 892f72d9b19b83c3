/*
 * Counts the primary alive while its last successful status is no older than
 * maxPrimaryStatusAgeBeforeElectionMs.
 */
package io.lornelix.clustering.impl.arbiter;

import io.lornelix.clustering.api.arbiter.ArbiterContext;

import java.util.concurrent.TimeUnit;

enum LastSuccessfulStatusStrategy implements PrimaryCheckStrategy {

    INSTANCE;

    @Override
    public boolean isPrimaryAlive(ArbiterContext arbiterContext) {
        long lastSuccessfulStatusTime = arbiterContext.nodeConfiguration()
                                                      .primaryStatusStorage()
                                                      .lastSuccessfulPrimaryStatus()
                                                      .time();
        // The age relies on the status time coming from System.nanoTime; with a limit of 5000, a
        // status 3000 ms old passes, one 6000 ms old fails, and exactly 5000 still passes.
        long lastSuccessfulStatusAgeMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - lastSuccessfulStatusTime);
        long maxAgeBeforeElectionMs = arbiterContext.configuration()
                                                    .maxPrimaryStatusAgeBeforeElectionMs();
        return maxAgeBeforeElectionMs >= lastSuccessfulStatusAgeMs;
    }

}
