/*
 * The master updates these counters from node responses while phase threads wait on five
 * RequestSynchronizers, each built around one predicate over them. Every update calls
 * statusUpdated, which pokes all five so that each waiter rechecks its own predicate. The expected
 * counts start at Integer.MAX_VALUE, so no phase is complete before its count is set. A fatal
 * error makes every predicate true, so all waiters stop.
 */
package io.lornelix.server.operation.add_index;

import io.lornelix.server.RequestSynchronizer;
import io.lornelix.server.operation.common.FatalError;
import io.lornelix.server.operation.common.NodeInsertsTracker;

import java.util.Map;

/**
 * Progress of the four ADD INDEX phases on the master: one answer per node for the definition,
 * the build, the commit and the done phase, plus the inserts each node has still to execute.
 */
class AddIndexContext {

    /**
     * Error type a node gives when the index name is already taken.
     */
    static final String NAME_ALREADY_EXISTS = "NAME_ALREADY_EXISTS";

    /**
     * E.g. three answers arriving before setSubmittedNodes(3): 3 >= MAX_VALUE is false; once set,
     * 3 >= 3 and the phase is reached.
     */
    private volatile int submittedNodes = Integer.MAX_VALUE;
    /**
     * Expected build answers, counted apart from submittedNodes and compared with
     * addIndexFinished.
     */
    private volatile int submittedAddIndex = Integer.MAX_VALUE;
    private volatile int definitionFinished;
    private volatile int addIndexFinished;
    private volatile int commitFinished;
    private volatile int doneFinished;
    private volatile boolean nameAlreadyExists;
    private volatile FatalError fatalError;
    private final NodeInsertsTracker inserts = new NodeInsertsTracker();
    private final RequestSynchronizer definitionSynchronizer = new RequestSynchronizer(() -> reached(definitionFinished));
    private final RequestSynchronizer addIndexSynchronizer = new RequestSynchronizer(this::addIndexFinished);
    private final RequestSynchronizer executedInsertsSynchronizer = new RequestSynchronizer(this::insertsExecuted);
    private final RequestSynchronizer commitSynchronizer = new RequestSynchronizer(() -> reached(commitFinished));
    private final RequestSynchronizer doneSynchronizer = new RequestSynchronizer(() -> reached(doneFinished));

    void setSubmittedNodes(int submittedNodes) {
        this.submittedNodes = submittedNodes;
        statusUpdated();
    }

    void setSubmittedAddIndex(int submittedAddIndex) {
        this.submittedAddIndex = submittedAddIndex;
        statusUpdated();
    }

    void addIndexDefinitionFinished() {
        // Synchronized because ++ on a volatile is not atomic; statusUpdated runs outside the
        // lock.
        synchronized (this) {
            definitionFinished++;
        }
        statusUpdated();
    }

    /**
     * An error answer still counts as a finished definition, so the phase can end and the master
     * can read the flag.
     */
    void addIndexDefinitionFinished(String errorType) {
        if (NAME_ALREADY_EXISTS.equals(errorType)) {
            nameAlreadyExists = true;
        }
        addIndexDefinitionFinished();
    }

    boolean isNameAlreadyExists() {
        return nameAlreadyExists;
    }

    /**
     * A node that could not be reached: its build ends with no insert.
     */
    void addNodeSubmittedInserts() {
        synchronized (this) {
            addIndexFinished++;
        }
        statusUpdated();
    }

    void addNodeSubmittedInserts(Map<Integer, Long> submittedInsertCounters) {
        // Submitted counters are recorded before the node is counted as finished, so when the
        // build count is reached the tracker already holds them.
        inserts.addSubmitted(submittedInsertCounters);
        addNodeSubmittedInserts();
    }

    void addNodeExecutedInserts(int nodeId, long executedInsertCount) {
        inserts.addExecuted(nodeId, executedInsertCount);
        statusUpdated();
    }

    void addNodeInsertExecutionInError(int nodeId) {
        inserts.addInError(nodeId);
        statusUpdated();
    }

    void commitIndexFinished() {
        synchronized (this) {
            commitFinished++;
        }
        statusUpdated();
    }

    void addIndexDoneFinished() {
        synchronized (this) {
            doneFinished++;
        }
        statusUpdated();
    }

    void setFatalError(FatalError fatalError) {
        // Only the first fatal error is kept; later ones still notify the waiters.
        if (this.fatalError == null) {
            this.fatalError = fatalError;
        }
        statusUpdated();
    }

    FatalError fatalError() {
        return fatalError;
    }

    RequestSynchronizer addIndexDefinitionFinishedSynchronizer() {
        return definitionSynchronizer;
    }

    RequestSynchronizer addIndexFinishedSynchronizer() {
        return addIndexSynchronizer;
    }

    RequestSynchronizer executedInsertsSynchronizer() {
        return executedInsertsSynchronizer;
    }

    RequestSynchronizer commitIndexFinishedSynchronizer() {
        return commitSynchronizer;
    }

    RequestSynchronizer addIndexDoneFinishedSynchronizer() {
        return doneSynchronizer;
    }

    /**
     * Synchronized with the increments; callers pass the counter's value read at the time of the
     * check.
     */
    private synchronized boolean reached(int finished) {
        return fatalError != null || finished >= submittedNodes;
    }

    private synchronized boolean addIndexFinished() {
        return fatalError != null || addIndexFinished >= submittedAddIndex;
    }

    /**
     * Inserts count as executed only once every build answer is in and the tracker reports all
     * submitted inserts executed.
     */
    private boolean insertsExecuted() {
        return fatalError != null || (addIndexFinished() && inserts.allExecuted());
    }

    /**
     * Every synchronizer is notified on any change, since one field such as fatalError feeds
     * several predicates.
     */
    private void statusUpdated() {
        definitionSynchronizer.statusUpdated();
        addIndexSynchronizer.statusUpdated();
        executedInsertsSynchronizer.statusUpdated();
        commitSynchronizer.statusUpdated();
        doneSynchronizer.statusUpdated();
    }
}
