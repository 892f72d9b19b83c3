/*
 * One step of the arbiter: the manager calls onExit on the old state and onEnter on the new one,
 * and hands network events to whichever state is current.
 */
package io.lornelix.clustering.api.arbiter;

public interface ArbiterState {

    void onEnter(ArbiterManager arbiterManager, ArbiterContext arbiterContext);

    void onExit(ArbiterManager arbiterManager, ArbiterContext arbiterContext);

    void handleArbiterAliveResponse(ArbiterManager arbiterManager, ArbiterContext arbiterContext, String fromNodeAddress, String electionId);

    void handleStartElection(ArbiterManager arbiterManager, ArbiterContext arbiterContext, String fromNodeAddress);
}
