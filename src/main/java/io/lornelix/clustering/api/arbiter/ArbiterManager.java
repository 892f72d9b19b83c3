package io.lornelix.clustering.api.arbiter;

import java.util.concurrent.TimeUnit;

/**
 * Runs the arbiter states, which watch the primary node and elect a new one when it is lost. All
 * its work runs on one scheduler thread.
 */
public interface ArbiterManager {

    void run();

    void moveToState(ArbiterState state);

    /**
     * Runs the task later, unless the manager has moved to another state meanwhile.
     */
    void schedule(Runnable task, long delay, TimeUnit unit);

    void handleArbiterAliveResponse(String fromNodeAddress, String electionId);

    void handleStartElection(String fromNodeAddress);
}
