/*
 * Arbiter state that gathers liveness answers for the current election id and turns them into a
 * result. onEnter resets the timer and the result, sends one alive request per requested node,
 * then starts a check. The check reschedules itself every iterationStepMs until each requested
 * node has replied or failed, or the timeout passes. Replies arrive through
 * handleArbiterAliveResponse and send failures through the onError callback, and both are filtered
 * by election id. The outcome moves the manager to the reconfigure state, or to a fresh election
 * when no node answered.
 */
package io.lornelix.clustering.impl.arbiter;

import io.lornelix.clustering.api.arbiter.ArbiterContext;
import io.lornelix.clustering.api.arbiter.ArbiterManager;
import io.lornelix.clustering.api.arbiter.ArbiterState;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Asks every node of the election whether it is alive, then elects the smallest address among the
 * nodes that answered. Every node that reaches the same nodes elects the same one.
 */
public class ComputeLocalElectionResultArbiterState implements ArbiterState {

    private static final Logger LOGGER = LogManager.getLogger(ComputeLocalElectionResultArbiterState.class);

    @Override
    public void onEnter(ArbiterManager arbiterManager, ArbiterContext arbiterContext) {
        // The start is a nanoTime reading, so the timeout does not follow wall-clock changes.
        arbiterContext.setStartComputeLocalElectionResult(System.nanoTime());
        // Clears the result of a previous election before any answer is counted.
        arbiterContext.setElectionResult(null);
        String electionId = arbiterContext.electionId();
        String nodeAddress = arbiterContext.nodeConfiguration().nodeAddress();
        for (String requestedNode : arbiterContext.requestedNodesForElection()) {
            // The failure callback runs on whatever thread the network layer uses, so it only
            // schedules the update on the manager. The id check drops failures that arrive after a
            // newer election has begun.
            arbiterContext.networkInterface().sendArbiterAliveRequest(requestedNode, nodeAddress, electionId,
                    () -> arbiterManager.schedule(() -> {
                        if (Objects.equals(electionId, arbiterContext.electionId())) {
                            arbiterContext.addArbiterAliveErrorResponse(requestedNode);
                        }
                    }, 0L, TimeUnit.MILLISECONDS));
        }
        // The first check runs at once. With an empty set of requested nodes, every node already
        // counts as accounted for, and with no successes a new election starts.
        checkElectionResult(arbiterManager, arbiterContext);
    }

    private static void checkElectionResult(ArbiterManager arbiterManager, ArbiterContext arbiterContext) {
        // A node counts as answered whether it replied or failed, so unreachable nodes do not hold
        // up the check until the timeout.
        Set<String> answered = new HashSet<>(arbiterContext.arbiterAliveSuccessfulResponses());
        answered.addAll(arbiterContext.arbiterAliveErrorResponses());
        // Elapsed time is truncated to whole seconds: with a 5-second timeout, 4.9 seconds gives 4
        // and the check goes on, while 5.0 gives 5 and ends it.
        long elapsedSec = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - arbiterContext.startComputeLocalElectionResult());
        boolean timeout = elapsedSec >= arbiterContext.configuration().computeLocalElectionResultTimeoutSec();
        if (!timeout && !answered.containsAll(arbiterContext.requestedNodesForElection())) {
            // Rescheduled through the manager, so the polling stops by itself once the state
            // changes and its tasks are cancelled.
            arbiterManager.schedule(() -> checkElectionResult(arbiterManager, arbiterContext),
                    arbiterContext.configuration().iterationStepMs(), TimeUnit.MILLISECONDS);
            return;
        }
        String elected = arbiterContext.arbiterAliveSuccessfulResponses().stream()
                .filter(Objects::nonNull)
                .sorted()
                .findFirst()
                .orElse(null);
        // No live node, including after a timeout with no replies, means no result, and the
        // election restarts instead of reconfiguring.
        if (null == elected) {
            LOGGER.warn("No node answered election {}, start a new election", arbiterContext.electionId());
            arbiterManager.moveToState(ArbiterStates.startElection());
        } else {
            LOGGER.info("Election {} elected node {} (alive: {})", arbiterContext.electionId(), elected,
                    arbiterContext.arbiterAliveSuccessfulResponses());
            arbiterContext.setElectionResult(elected);
            arbiterManager.moveToState(ArbiterStates.reconfigure());
        }
    }

    @Override
    public void onExit(ArbiterManager arbiterManager, ArbiterContext arbiterContext) {
    }

    @Override
    public void handleArbiterAliveResponse(ArbiterManager arbiterManager, ArbiterContext arbiterContext, String fromNodeAddress, String electionId) {
        // Answers to an earlier election are ignored.
        if (Objects.equals(arbiterContext.electionId(), electionId)) {
            arbiterContext.addArbiterAliveSuccessfulResponse(fromNodeAddress);
        }
    }

    @Override
    public void handleStartElection(ArbiterManager arbiterManager, ArbiterContext arbiterContext, String fromNodeAddress) {
        // this node is already electing
    }
}
