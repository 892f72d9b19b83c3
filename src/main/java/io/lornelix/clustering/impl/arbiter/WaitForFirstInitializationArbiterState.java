/*
 * Keeps the arbiter idle until the node configuration carries an initialization id, polling every
 * iterationStepMs through the arbiter manager, and then moves to the check-alive state. While in
 * this state, alive responses are dropped and election requests are only logged.
 */
package io.lornelix.clustering.impl.arbiter;

import io.lornelix.clustering.api.arbiter.ArbiterContext;
import io.lornelix.clustering.api.arbiter.ArbiterManager;
import io.lornelix.clustering.api.arbiter.ArbiterState;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Until the primary has initialized this node, the configured primary is trusted and no election
 * can start: the node knows no other node to vote with.
 */
public class WaitForFirstInitializationArbiterState implements ArbiterState {

    private static final Logger LOGGER = LogManager.getLogger(WaitForFirstInitializationArbiterState.class);

    @Override
    public void onEnter(ArbiterManager arbiterManager, ArbiterContext arbiterContext) {
        // Checks once right on entry, so a node that is already initialized moves on without
        // waiting one step.
        checkInitialized(arbiterManager, arbiterContext);
    }

    private static void checkInitialized(ArbiterManager arbiterManager, ArbiterContext arbiterContext) {
        if (null != arbiterContext.nodeConfiguration().initializationId()) {
            LOGGER.info("Node initialized, start checking the primary");
            arbiterManager.moveToState(ArbiterStates.checkAlive());
        } else {
            // Each pass schedules the next one only while no initialization id is present, so a
            // single poll chain is pending at a time.
            arbiterManager.schedule(() -> checkInitialized(arbiterManager, arbiterContext),
                    arbiterContext.configuration().iterationStepMs(), TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void onExit(ArbiterManager arbiterManager, ArbiterContext arbiterContext) {
    }

    /**
     * No election can be running yet, so alive responses are dropped without a trace.
     */
    @Override
    public void handleArbiterAliveResponse(ArbiterManager arbiterManager, ArbiterContext arbiterContext, String fromNodeAddress, String electionId) {
    }

    @Override
    public void handleStartElection(ArbiterManager arbiterManager, ArbiterContext arbiterContext, String fromNodeAddress) {
        LOGGER.info("Election requested by {} before the first initialization, ignored", fromNodeAddress);
    }
}
