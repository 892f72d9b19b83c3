package io.lornelix.server.operation.load;

import io.lornelix.server.RequestSynchronizer;
import io.lornelix.server.operation.common.FatalError;
import io.lornelix.server.operation.common.NodeInsertsTracker;

import java.util.Map;

/**
 * State of one load on the master: how many loads were sent, how many have ended, and the inserts
 * each node has still to execute. Node messages update it from the master pool.
 */
class LoadOperationContext {

    private final NodeInsertsTracker inserts = new NodeInsertsTracker();
    private final RequestSynchronizer loadFinishedSynchronizer = new RequestSynchronizer(this::areAllLoadsFinished);
    private final RequestSynchronizer executedInsertsSynchronizer = new RequestSynchronizer(this::areAllInsertsExecuted);

    private volatile int submittedLoads = Integer.MAX_VALUE;
    private int finishedLoads;
    private volatile FatalError fatalError;

    void setSubmittedLoads(int submittedLoads) {
        this.submittedLoads = submittedLoads;
        statusUpdated();
    }

    /**
     * A load that could not be sent or that failed on its node: it ends without inserts.
     */
    void addLoadInError() {
        synchronized (this) {
            finishedLoads++;
        }
        statusUpdated();
    }

    /**
     * The end of one load, with the inserts it submitted to each node.
     */
    void addNodeSubmittedInserts(Map<Integer, Long> submittedInsertCounters) {
        inserts.addSubmitted(submittedInsertCounters);
        synchronized (this) {
            finishedLoads++;
        }
        statusUpdated();
    }

    void addNodeExecutedInserts(int nodeId, long executedInsertCount) {
        inserts.addExecuted(nodeId, executedInsertCount);
        statusUpdated();
    }

    void addNodeInsertExecutionInError(int nodeId) {
        inserts.addInError(nodeId);
        statusUpdated();
    }

    void setFatalError(FatalError fatalError) {
        if (this.fatalError == null) {
            this.fatalError = fatalError;
        }
        statusUpdated();
    }

    FatalError fatalError() {
        return fatalError;
    }

    RequestSynchronizer loadFinishedSynchronizer() {
        return loadFinishedSynchronizer;
    }

    RequestSynchronizer executedInsertsSynchronizer() {
        return executedInsertsSynchronizer;
    }

    private synchronized boolean areAllLoadsFinished() {
        return fatalError != null || finishedLoads >= submittedLoads;
    }

    private boolean areAllInsertsExecuted() {
        return fatalError != null || (areAllLoadsFinished() && inserts.allExecuted());
    }

    private void statusUpdated() {
        loadFinishedSynchronizer.statusUpdated();
        executedInsertsSynchronizer.statusUpdated();
    }
}
