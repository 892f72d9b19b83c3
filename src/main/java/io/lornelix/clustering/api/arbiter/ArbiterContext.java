/*
 * Carries one election across arbiter states: its id, the nodes asked, the alive replies and
 * failures, a start time and the elected node. It also gives access to the configuration, the
 * network and this node's settings. ComputeLocalElectionResultArbiterState clears and fills the
 * result from tasks run by the manager.
 */
package io.lornelix.clustering.api.arbiter;

import io.lornelix.clustering.api.common.NodeConfiguration;

import java.util.Set;

/**
 * The data of the current election, kept between arbiter states.
 */
public interface ArbiterContext {

    ArbiterConfiguration configuration();

    ArbiterNetworkInterface networkInterface();

    NodeConfiguration nodeConfiguration();

    void setElectionRequested();

    void resetElectionRequested();

    boolean electionRequested();

    void setElectionId(String electionId);

    String electionId();

    void setRequestedNodesForElection(Set<String> nodeAddresses);

    Set<String> requestedNodesForElection();

    void addArbiterAliveSuccessfulResponse(String nodeAddress);

    Set<String> arbiterAliveSuccessfulResponses();

    void resetArbiterAliveSuccessfulResponses();

    void addArbiterAliveErrorResponse(String nodeAddress);

    Set<String> arbiterAliveErrorResponses();

    void resetArbiterAliveErrorResponses();

    /**
     * Takes a System.nanoTime reading, meant only for subtraction from later readings, not a
     * wall-clock time.
     */
    void setStartComputeLocalElectionResult(long nanoTime);

    long startComputeLocalElectionResult();

    void setElectionResult(String nodeAddress);

    String electionResult();
}
