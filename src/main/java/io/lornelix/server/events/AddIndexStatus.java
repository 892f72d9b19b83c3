package io.lornelix.server.events;

/**
 * Progress of an ADD INDEX: rows inserted over rows to insert.
 */
public interface AddIndexStatus {

    long getTotalInsert();

    long getTotalLines();

    /**
     * One node's progress; the end of a node's work makes its counts final.
     */
    void update(boolean isEnd, int inode, long inserted, long total);

    /**
     * A dimension table is filled the same way on every node, so one node's counts are the
     * totals.
     */
    void setIsDimensionTable();
}
