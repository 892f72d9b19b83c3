package io.lornelix.server.operation.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Counts, per target node, the inserts submitted to it and the inserts it reports as executed. A
 * node in error counts as done.
 */
public class NodeInsertsTracker {

    private final Map<Integer, Long> submitted = new HashMap<>();
    private final Map<Integer, Long> executed = new HashMap<>();
    private final Set<Integer> inError = new HashSet<>();

    public synchronized void addSubmitted(Map<Integer, Long> submittedByNode) {
        submittedByNode.forEach((nodeId, count) -> submitted.merge(nodeId, count, Long::sum));
    }

    public synchronized void addExecuted(int nodeId, long count) {
        executed.merge(nodeId, count, Long::sum);
    }

    public synchronized void addInError(int nodeId) {
        inError.add(nodeId);
    }

    public synchronized boolean allExecuted() {
        for (Map.Entry<Integer, Long> entry : submitted.entrySet()) {
            int nodeId = entry.getKey();
            if (!inError.contains(nodeId) && executed.getOrDefault(nodeId, 0L) < entry.getValue()) {
                return false;
            }
        }
        return true;
    }
}
