/*
 * Tracks, for one request, how many inserts each node was sent and how many it reports as executed
 * or failed, and exposes a RequestSynchronizer whose condition becomes true once all submitted
 * inserts are accounted for. The submitted counts are set once the stream is read, while executed
 * counts and errors arrive per node; every update re-checks the condition.
 */
package io.lornelix.server.operation.synchronize.stream;

import io.lornelix.server.Request;
import io.lornelix.server.RequestSynchronizer;
import io.lornelix.server.operation.common.NodeInsertsTracker;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Waits, after a change stream is read, until each node has executed the inserts it was sent.
 */
class FetchStreamContext {

    private final int requestId;
    private final NodeInsertsTracker inserts = new NodeInsertsTracker();
    /**
     * Each setter below calls statusUpdated after changing the counts, so that the wait
     * re-evaluates allInsertsExecuted.
     */
    private final RequestSynchronizer executedInsertsSynchronizer = new RequestSynchronizer(this::allInsertsExecuted);
    /**
     * Stays false until the submitted counts are set, so that node reports arriving first cannot
     * end the wait early.
     */
    private volatile boolean submittedKnown;

    FetchStreamContext(Request request) {
        this.requestId = request.getId();
    }

    int requestId() {
        return requestId;
    }

    void setNodeSubmittedInserts(Map<Integer, AtomicLong> submittedInsertCounters) {
        Map<Integer, Long> submitted = new HashMap<>();
        // Takes the counter values as they are at this moment.
        submittedInsertCounters.forEach((nodeId, counter) -> submitted.put(nodeId, counter.get()));
        inserts.addSubmitted(submitted);
        submittedKnown = true;
        executedInsertsSynchronizer.statusUpdated();
    }

    void addNodeExecutedInserts(int nodeId, long executedInsertCount) {
        inserts.addExecuted(nodeId, executedInsertCount);
        executedInsertsSynchronizer.statusUpdated();
    }

    void addNodeInsertExecutionInError(int nodeId) {
        inserts.addInError(nodeId);
        executedInsertsSynchronizer.statusUpdated();
    }

    RequestSynchronizer executedInsertsSynchronizer() {
        return executedInsertsSynchronizer;
    }

    private boolean allInsertsExecuted() {
        return submittedKnown && inserts.allExecuted();
    }
}
