/*
 * Arbiter state that applies an election result: it records the elected node as primary in the
 * node configuration, stores a fresh alive status for it and moves straight on to checking that
 * primary. Events that arrive while in it are ignored.
 */
package io.lornelix.clustering.impl.arbiter;

import io.lornelix.clustering.api.arbiter.ArbiterContext;
import io.lornelix.clustering.api.arbiter.ArbiterManager;
import io.lornelix.clustering.api.arbiter.ArbiterState;
import io.lornelix.clustering.api.common.PrimaryNodeAddress;
import io.lornelix.clustering.api.common.PrimaryStatus;

public class ReconfigureArbiterState implements ArbiterState {

    @Override
    public void onEnter(ArbiterManager arbiterManager, ArbiterContext arbiterContext) {
        String electedNodeAddress = arbiterContext.electionResult();
        arbiterContext.nodeConfiguration()
                      .setPrimaryNodeAddress(electedNodeAddress);

        // Stamped with the current System.nanoTime and the elected address, so the last-status
        // check sees a matching alive entry instead of one left from the previous primary.
        PrimaryStatus primaryStatus = new PrimaryStatus(new PrimaryNodeAddress(electedNodeAddress),
                true);
        arbiterContext.nodeConfiguration()
                      .primaryStatusStorage()
                      .updatePrimaryStatus(primaryStatus);

        arbiterManager.moveToState(ArbiterStates.checkAlive());
    }

    @Override
    public void onExit(ArbiterManager arbiterManager, ArbiterContext arbiterContext) {
    }

    @Override
    public void handleArbiterAliveResponse(ArbiterManager arbiterManager, ArbiterContext arbiterContext, String fromNodeAddress, String electionId) {
    }

    @Override
    public void handleStartElection(ArbiterManager arbiterManager, ArbiterContext arbiterContext, String fromNodeAddress) {
    }

}
