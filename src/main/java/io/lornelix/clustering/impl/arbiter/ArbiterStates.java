/*
 * Holds one shared instance of each arbiter state, handed out by the static accessors that states
 * use when calling moveToState. The shown state classes keep no per-election fields and put their
 * data in the ArbiterContext, so one instance can serve every transition.
 */
package io.lornelix.clustering.impl.arbiter;

import io.lornelix.clustering.api.arbiter.ArbiterState;

public class ArbiterStates {

    /**
     * Built with the configuration-driven check, so the strategy is picked from configuration at
     * each check rather than fixed here.
     */
    private static final ArbiterState CHECK_ALIVE = new CheckAliveArbiterState(ConfigurationBasedStrategy.INSTANCE);
    private static final ArbiterState COMPUTE_LOCAL_ELECTION_RESULT = new ComputeLocalElectionResultArbiterState();
    private static final ArbiterState RECONFIGURE = new ReconfigureArbiterState();
    private static final ArbiterState START_ELECTION = new StartElectionArbiterState();
    private static final ArbiterState WAIT_FOR_FIRST_INITIALIZATION = new WaitForFirstInitializationArbiterState();

    public static ArbiterState checkAlive() {
        return CHECK_ALIVE;
    }

    public static ArbiterState computeLocalElectionResult() {
        return COMPUTE_LOCAL_ELECTION_RESULT;
    }

    public static ArbiterState reconfigure() {
        return RECONFIGURE;
    }

    public static ArbiterState startElection() {
        return START_ELECTION;
    }

    public static ArbiterState waitForFirstInitialization() {
        return WAIT_FOR_FIRST_INITIALIZATION;
    }

}
