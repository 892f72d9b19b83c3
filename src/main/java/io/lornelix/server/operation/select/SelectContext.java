/*
 * Tracks, per sub-request, when a SELECT's nodes have finished and their streamed lines have been
 * read. finishedQuery and incrementProcessedLines update the counters, and each change wakes that
 * sub-request's two synchronizers, whose conditions the waiting threads re-check. Node-level
 * counts (submitted and failed nodes) are shared by all sub-requests, so changing them wakes every
 * state. Closing the context closes each send-row session and drops them.
 */
package io.lornelix.server.operation.select;

import io.lornelix.server.RequestSynchronizer;
import io.lornelix.server.SendRowSession;
import io.lornelix.tree.SQL;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Progress of a SELECT on the master, per sub-request id (0 is the root request): how many nodes
 * have finished it, how many lines they said they sent and how many were read. A node the select
 * could not be sent to counts as finished with no line.
 */
class SelectContext implements AutoCloseable {

    private static final Logger LOGGER = LogManager.getLogger(SelectContext.class);

    private final int requestId;
    private final Map<Integer, SubRequestState> states = new ConcurrentHashMap<>();
    private final Map<Integer, SendRowSession> sendRowSessions = new ConcurrentHashMap<>();
    /**
     * Starts at the maximum so that no sub-request counts as finished before the real node count
     * is set.
     */
    private volatile int submittedNodes = Integer.MAX_VALUE;
    /**
     * Incremented under this context's lock and read by every sub-request's finish check.
     */
    private volatile int failedNodes;

    SelectContext(int requestId) {
        this.requestId = requestId;
    }

    /**
     * Wakes every state, because allFinished of each sub-request depends on this count.
     */
    void setSubmittedNodes(int submittedNodes) {
        this.submittedNodes = submittedNodes;
        statusUpdated();
    }

    synchronized void failedToSendSelectOperation() {
        failedNodes++;
        statusUpdated();
    }

    /**
     * The node's reported line count is added to sentLines, which processing must reach before the
     * sub-request counts as fully read.
     */
    void finishedQuery(int subRequestId, long sentLineCount) {
        SubRequestState state = state(subRequestId);
        synchronized (state) {
            state.finishedNodes++;
            state.sentLines += sentLineCount;
        }
        state.statusUpdated();
    }

    void incrementProcessedLines(int subRequestId, long lineCount) {
        SubRequestState state = state(subRequestId);
        synchronized (state) {
            state.processedLines += lineCount;
        }
        state.statusUpdated();
    }

    RequestSynchronizer finishedQueriesSynchronizer(int subRequestId) {
        return state(subRequestId).finished;
    }

    RequestSynchronizer processedLinesSynchronizer(int subRequestId) {
        return state(subRequestId).processed;
    }

    /**
     * One session per sub-request, shared by the stream readers and the waiting thread, which
     * closes it.
     */
    SendRowSession sendRowSession(int subRequestId, SQL.Type[] selectType) {
        // computeIfAbsent makes the first caller create the session and every later caller for
        // that id get the same one.
        return sendRowSessions.computeIfAbsent(subRequestId, id -> new SendRowSession(requestId, id, selectType));
    }

    @Override
    public void close() {
        for (SendRowSession session : sendRowSessions.values()) {
            try {
                session.close();
            } catch (IOException e) {
                LOGGER.warn("Unable to close send-row session of request {}", requestId, e);
            }
        }
        // Clears the map so that a later lookup builds a new session instead of returning a closed
        // one.
        sendRowSessions.clear();
    }

    private SubRequestState state(int subRequestId) {
        // States are created on first use, so updates for a sub-request may arrive before anyone
        // waits on it.
        return states.computeIfAbsent(subRequestId, id -> new SubRequestState());
    }

    private void statusUpdated() {
        states.values().forEach(SubRequestState::statusUpdated);
    }

    private final class SubRequestState {
        private int finishedNodes;
        private long sentLines;
        private long processedLines;
        private final RequestSynchronizer finished = new RequestSynchronizer(this::allFinished);
        private final RequestSynchronizer processed = new RequestSynchronizer(this::allProcessed);

        private synchronized boolean allFinished() {
            // Example: 3 nodes submitted, 1 failed to receive the select and 2 finished gives 2 +
            // 1 >= 3, so the sub-request is finished.
            return finishedNodes + failedNodes >= submittedNodes;
        }

        private synchronized boolean allProcessed() {
            // Example: with all nodes finished, 500 lines sent and 480 read, the sub-request is
            // not processed until 20 more lines are read.
            return allFinished() && processedLines >= sentLines;
        }

        private void statusUpdated() {
            finished.statusUpdated();
            processed.statusUpdated();
        }
    }
}
