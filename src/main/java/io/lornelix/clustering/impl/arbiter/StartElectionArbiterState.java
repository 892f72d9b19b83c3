/*
 * Arbiter state that opens a new election: it drops the known primary, clears the alive responses
 * of any earlier round, draws a random election id, asks every known node to start an election and
 * then hands over to the local result computation. Events arriving while in it are ignored.
 */
package io.lornelix.clustering.impl.arbiter;

import io.lornelix.clustering.api.arbiter.ArbiterContext;
import io.lornelix.clustering.api.arbiter.ArbiterManager;
import io.lornelix.clustering.api.arbiter.ArbiterState;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class StartElectionArbiterState implements ArbiterState {

    @Override
    public void onEnter(ArbiterManager arbiterManager, ArbiterContext arbiterContext) {
        arbiterContext.nodeConfiguration()
                      .setPrimaryNodeAddress(null);
        arbiterContext.resetArbiterAliveSuccessfulResponses();
        arbiterContext.resetArbiterAliveErrorResponses();

        String electionId = UUID.randomUUID()
                                .toString();
        arbiterContext.setElectionId(electionId);
        sendStartElection(arbiterContext);
        arbiterManager.moveToState(ArbiterStates.computeLocalElectionResult());
    }

    private static void sendStartElection(ArbiterContext arbiterContext) {
        // Copying the configured list into a set drops duplicate addresses before they are sent;
        // the local address goes along as the sender.
        Set<String> allKnownNodeAddresses = new HashSet<>(arbiterContext
                .nodeConfiguration()
                .nodeAddresses());
        arbiterContext.networkInterface().sendStartElection(
                allKnownNodeAddresses,
                arbiterContext.nodeConfiguration().nodeAddress()
        );
        // The same set is kept in the context as the nodes asked in this round.
        arbiterContext.setRequestedNodesForElection(allKnownNodeAddresses);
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
