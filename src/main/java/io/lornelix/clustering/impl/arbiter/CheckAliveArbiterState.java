/*
 * Arbiter state that watches the current primary: on entry it clears any pending election request
 * and checks, then keeps rechecking every iterationStepMs while the injected strategy reports the
 * primary alive. It moves to the start-election state once the strategy reports the primary dead
 * or another node has asked for an election; such requests arrive through handleStartElection,
 * which only raises a flag in the context for the next check to act on.
 */
package io.lornelix.clustering.impl.arbiter;

import io.lornelix.clustering.api.arbiter.ArbiterContext;
import io.lornelix.clustering.api.arbiter.ArbiterManager;
import io.lornelix.clustering.api.arbiter.ArbiterState;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CheckAliveArbiterState implements ArbiterState {

    private static final Logger LOGGER = LogManager.getLogger(CheckAliveArbiterState.class);
    private final PrimaryCheckStrategy primaryCheckStrategy;

    public CheckAliveArbiterState(PrimaryCheckStrategy primaryCheckStrategy) {
        this.primaryCheckStrategy = primaryCheckStrategy;
    }

    @Override
    public void onEnter(ArbiterManager arbiterManager, ArbiterContext arbiterContext) {
        // Clears requests left from an earlier round, so only requests arriving after this entry
        // trigger a new election.
        arbiterContext.resetElectionRequested();
        checkPrimaryState(arbiterManager, arbiterContext);
    }

    private void checkPrimaryState(ArbiterManager arbiterManager, ArbiterContext arbiterContext) {
        if (arbiterContext.electionRequested()) {
            LOGGER.info("Another node requested an new election, start new election");
            arbiterManager.moveToState(ArbiterStates.startElection());
        } else if (primaryCheckStrategy.isPrimaryAlive(arbiterContext)) {
            LOGGER.debug("Primary is alive check again later");
            // Reschedules the same check instead of looping, so a flag raised by
            // handleStartElection in between is seen at the next step.
            arbiterManager.schedule(() -> checkPrimaryState(arbiterManager, arbiterContext),
                    arbiterContext.configuration().iterationStepMs(),
                    TimeUnit.MILLISECONDS);
        } else {
            LOGGER.info("Primary is no more alive, start new election");
            arbiterManager.moveToState(ArbiterStates.startElection());
        }
    }

    @Override
    public void onExit(ArbiterManager arbiterManager, ArbiterContext arbiterContext) {
    }

    @Override
    public void handleArbiterAliveResponse(ArbiterManager arbiterManager, ArbiterContext arbiterContext, String fromNodeAddress, String electionId) {
        // we are checking the primary and after we continue with the current result
    }

    @Override
    public void handleStartElection(ArbiterManager arbiterManager, ArbiterContext arbiterContext, String fromNodeAddress) {
        arbiterContext.setElectionRequested();
    }

}
