/*
 * Holds an arbiter's fixed collaborators (configuration, network interface, node configuration)
 * together with the mutable bookkeeping of one election: whether one was requested, its id, the
 * nodes asked to take part, the nodes whose alive check succeeded or failed, the start time of the
 * local result computation and the elected node. Arbiter states read and write this data through
 * the setters and getters. The fields are plain and unsynchronized, which relies on the single
 * scheduler thread named in the class comment. The two response sets are filled by add and emptied
 * by reset. The set of requested nodes is instead replaced as a whole.
 */
package io.lornelix.clustering.impl.arbiter;

import io.lornelix.clustering.api.arbiter.ArbiterConfiguration;
import io.lornelix.clustering.api.arbiter.ArbiterContext;
import io.lornelix.clustering.api.arbiter.ArbiterNetworkInterface;
import io.lornelix.clustering.api.common.NodeConfiguration;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Only used on the arbiter's scheduler thread.
 */
class SimpleArbiterContext implements ArbiterContext {

    private final ArbiterConfiguration configuration;
    private final ArbiterNetworkInterface networkInterface;
    private final NodeConfiguration nodeConfiguration;

    /**
     * False until setElectionRequested. Only the two explicit setters change it, so a request
     * stays pending until a state resets it.
     */
    private boolean electionRequested;
    private String electionId;
    /**
     * Starts as the immutable empty set, so requestedNodesForElection() never returns null. Until
     * the first setRequestedNodesForElection, any attempt to add to the returned set throws
     * UnsupportedOperationException.
     */
    private Set<String> requestedNodesForElection = Collections.emptySet();
    /**
     * Keyed by node address. Since these are sets, a node that answers twice in one round is
     * counted once, and a node can sit in both sets if it answered both ways.
     */
    private final Set<String> arbiterAliveSuccessfulResponses = new HashSet<>();
    private final Set<String> arbiterAliveErrorResponses = new HashSet<>();
    /**
     * Zero until set. It holds whatever value the caller passes, which the setter names a nanoTime
     * reading.
     */
    private long startComputeLocalElectionResult;
    /**
     * Null until an election result is set.
     */
    private String electionResult;

    SimpleArbiterContext(ArbiterConfiguration configuration, ArbiterNetworkInterface networkInterface,
                         NodeConfiguration nodeConfiguration) {
        this.configuration = configuration;
        this.networkInterface = networkInterface;
        this.nodeConfiguration = nodeConfiguration;
    }

    @Override
    public ArbiterConfiguration configuration() {
        return configuration;
    }

    @Override
    public ArbiterNetworkInterface networkInterface() {
        return networkInterface;
    }

    @Override
    public NodeConfiguration nodeConfiguration() {
        return nodeConfiguration;
    }

    @Override
    public void setElectionRequested() {
        electionRequested = true;
    }

    @Override
    public void resetElectionRequested() {
        electionRequested = false;
    }

    @Override
    public boolean electionRequested() {
        return electionRequested;
    }

    @Override
    public void setElectionId(String electionId) {
        this.electionId = electionId;
    }

    @Override
    public String electionId() {
        return electionId;
    }

    @Override
    public void setRequestedNodesForElection(Set<String> nodeAddresses) {
        // Copies the argument, so later changes to the caller's set do not reach the context. A
        // null argument makes the HashSet constructor throw NullPointerException.
        requestedNodesForElection = new HashSet<>(nodeAddresses);
    }

    @Override
    public Set<String> requestedNodesForElection() {
        // Returns the stored set itself, not a copy, so a caller that changes it changes the
        // context.
        return requestedNodesForElection;
    }

    @Override
    public void addArbiterAliveSuccessfulResponse(String nodeAddress) {
        arbiterAliveSuccessfulResponses.add(nodeAddress);
    }

    @Override
    public Set<String> arbiterAliveSuccessfulResponses() {
        // Returns the live set. A reference taken earlier also appears empty after
        // resetArbiterAliveSuccessfulResponses, because reset clears this same instance instead of
        // replacing it.
        return arbiterAliveSuccessfulResponses;
    }

    @Override
    public void resetArbiterAliveSuccessfulResponses() {
        arbiterAliveSuccessfulResponses.clear();
    }

    @Override
    public void addArbiterAliveErrorResponse(String nodeAddress) {
        arbiterAliveErrorResponses.add(nodeAddress);
    }

    @Override
    public Set<String> arbiterAliveErrorResponses() {
        return arbiterAliveErrorResponses;
    }

    @Override
    public void resetArbiterAliveErrorResponses() {
        arbiterAliveErrorResponses.clear();
    }

    @Override
    public void setStartComputeLocalElectionResult(long nanoTime) {
        startComputeLocalElectionResult = nanoTime;
    }

    @Override
    public long startComputeLocalElectionResult() {
        return startComputeLocalElectionResult;
    }

    @Override
    public void setElectionResult(String nodeAddress) {
        electionResult = nodeAddress;
    }

    @Override
    public String electionResult() {
        return electionResult;
    }
}
