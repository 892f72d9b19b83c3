package io.lornelix.server.query;

import io.lornelix.Index;
import io.lornelix.collection.ArrayByte;
import io.lornelix.server.spill.LineEntry;
import io.lornelix.server.spill.ResultLines;
import io.lornelix.server.spill.metrics.CacheMetricsFormatter;
import io.lornelix.tree.Line;
import io.lornelix.tree.Results;
import io.lornelix.tree.SQL;

import java.io.IOException;

/**
 * The groups of a grouped select on this node: the key of each group (the text of its grouped
 * columns, each ended by a zero byte) and its aggregates, kept in a spill map.
 */
class GroupByResult {

    private final SQL sql;
    private final ResultLines lines;
    private final Object[] locks = new Object[64];

    GroupByResult(SQL sql, boolean forbidSpill) {
        this.sql = sql;
        this.lines = new ResultLines(true, forbidSpill);
        for (int i = 0; i < locks.length; i++) {
            locks[i] = new Object();
        }
    }

    /**
     * Aggregates the index rows from irow to nextRow, excluded, each into its group.
     */
    void calc(Line line, ArrayByte selKey, int irow, int nextRow) throws IOException {
        Index index = line.getIndex();
        for (int i = irow; i < nextRow && i < index.size_vrows; i++) {
            line.pkey = index.getIndexKeyPosition(i);
            aggregate(line, selKey, index.getCountAggregate(i));
        }
    }

    /**
     * Aggregates the current bucket line into its group.
     */
    void calcAll(Line line, ArrayByte selKey) throws IOException {
        aggregate(line, selKey, 1L);
    }

    private void aggregate(Line line, ArrayByte selKey, long count) throws IOException {
        JoinLine.forEach(line, () -> aggregateLine(line, selKey, count));
    }

    private void aggregateLine(Line line, ArrayByte selKey, long count) {
        QuerySelectHelper.buildKey(sql, line, selKey);
        // a group read back from disk is a copy: it is read, computed and stored again with its
        // new values in one step, else two cores each update a copy of their own
        synchronized (locks[Math.floorMod(selKey.hashCode(), locks.length)]) {
            Results results = group(selKey);
            results.calc(line, count);
            if (lines.canSpillToDisk()) {
                lines.put(copy(selKey), results);
            }
        }
    }

    /**
     * The results of the group of the current line, created empty when new.
     */
    Results addGroup(Line line, ArrayByte selKey) {
        QuerySelectHelper.buildKey(sql, line, selKey);
        return group(selKey);
    }

    private Results group(ArrayByte selKey) {
        Results fresh = sql.results.copy();
        Results stored = lines.putIfAbsent(copy(selKey), fresh);
        return stored != null ? stored : fresh;
    }

    private static ArrayByte copy(ArrayByte key) {
        ArrayByte copy = new ArrayByte().init(Math.max(1, key.size));
        copy.add(key.get, 0, key.size);
        return copy;
    }

    int size() {
        return lines.size();
    }

    Iterable<LineEntry> lines() {
        return lines.getLines();
    }

    long memoryUsage() {
        return lines.memoryUsage();
    }

    long diskUsage() {
        return lines.diskUsage();
    }

    long numberOfEvictionOnDisk() {
        return lines.numberOfEvictionOnDisk();
    }

    String formatCacheMetrics() {
        return new CacheMetricsFormatter(lines.getMetrics()).format();
    }

    void clear() {
        lines.clear();
    }
}
