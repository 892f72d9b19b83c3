/*
 * Keeps the latest inserted and total counts of each node id in a concurrent map, and each update
 * replaces that node's entry. The getters sum the entries over all nodes, or take their maximum
 * for a dimension table.
 */
package io.lornelix.server.events;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ADD INDEX progress summed over the nodes.
 */
public class DefaultAddIndexStatus implements AddIndexStatus, Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<Integer, long[]> byNode = new ConcurrentHashMap<>();
    private volatile boolean dimensionTable;

    public DefaultAddIndexStatus() {
    }

    /**
     * Totals known already, as received from the master.
     */
    public DefaultAddIndexStatus(long totalInsert, long totalLines) {
        // Stored under key -1 so the totals are read back through the same sum as the node
        // entries; later node updates are added beside it.
        byNode.put(-1, new long[]{totalInsert, totalLines});
    }

    @Override
    public long getTotalInsert() {
        return sum(0);
    }

    @Override
    public long getTotalLines() {
        return sum(1);
    }

    private long sum(int index) {
        if (dimensionTable) {
            // Example: two nodes each at {100, 200} give 100 inserted here, where a sum would
            // report 200. An empty map gives 0.
            return byNode.values().stream().mapToLong(counts -> counts[index]).max().orElse(0L);
        }
        return byNode.values().stream().mapToLong(counts -> counts[index]).sum();
    }

    @Override
    public void update(boolean isEnd, int inode, long inserted, long total) {
        // At the end the total is set to the inserted count, so a node that stops at 80 of 100
        // becomes {80, 80} and counts as complete.
        byNode.put(inode, new long[]{inserted, isEnd ? inserted : total});
    }

    @Override
    public void setIsDimensionTable() {
        dimensionTable = true;
    }
}
