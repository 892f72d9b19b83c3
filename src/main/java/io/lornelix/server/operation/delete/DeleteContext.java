/*
 * Shared by the threads that handle a delete's replies: every update changes the counts under the
 * object's lock, then notifies both synchronizers outside it so their checks can take the lock
 * again. Each synchronizer is built with one of the two checks below. The finished check also
 * requires the started check, so queries count as finished only once every submitted node has
 * answered.
 */
package io.lornelix.server.operation.delete;

import io.lornelix.server.RequestSynchronizer;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the two phases of a delete: the nodes that answered how many delete queries they started,
 * then the finish of each of those queries.
 */
class DeleteContext {

    private final Map<Integer, Integer> startedQueries = new HashMap<>();
    private final Map<Integer, Integer> finishedQueries = new HashMap<>();
    private final RequestSynchronizer startedSynchronizer = new RequestSynchronizer(this::allNodesStarted);
    private final RequestSynchronizer finishedSynchronizer = new RequestSynchronizer(this::allQueriesFinished);

    /**
     * Starts at the maximum so no number of answers counts as complete until setSubmittedNodes
     * gives the real count.
     */
    private int submittedNodes = Integer.MAX_VALUE;
    private int answeredNodes;

    void setSubmittedNodes(int submittedNodes) {
        synchronized (this) {
            this.submittedNodes = submittedNodes;
        }
        statusUpdated();
    }

    /**
     * A node in error counts as answered but adds no queries, so nothing is awaited from it.
     */
    void addDeleteOnError() {
        synchronized (this) {
            answeredNodes++;
        }
        statusUpdated();
    }

    void addStartedDeleteQueries(int nodeId, int count) {
        synchronized (this) {
            answeredNodes++;
            // Counts from the same node add up, so a repeated answer both raises its total and
            // counts as another answered node.
            startedQueries.merge(nodeId, count, Integer::sum);
        }
        statusUpdated();
    }

    void incrementFinishedDeleteQuery(int nodeId) {
        synchronized (this) {
            finishedQueries.merge(nodeId, 1, Integer::sum);
        }
        statusUpdated();
    }

    RequestSynchronizer startedDeleteQuerySynchronizer() {
        return startedSynchronizer;
    }

    RequestSynchronizer finishedDeleteQuerySynchronizer() {
        return finishedSynchronizer;
    }

    private synchronized boolean allNodesStarted() {
        return answeredNodes >= submittedNodes;
    }

    private synchronized boolean allQueriesFinished() {
        if (!allNodesStarted()) {
            return false;
        }
        for (Map.Entry<Integer, Integer> entry : startedQueries.entrySet()) {
            // Example: node 1 started 2 queries and finished 1, so 1 < 2 and the check fails until
            // its second finish arrives; a node missing from finishedQueries counts as 0.
            if (finishedQueries.getOrDefault(entry.getKey(), 0) < entry.getValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Called outside the synchronized blocks, after the counts have changed.
     */
    private void statusUpdated() {
        startedSynchronizer.statusUpdated();
        finishedSynchronizer.statusUpdated();
    }
}
