/*
 * Fixed snapshot of insert and line totals behind the AddIndexStatus interface; update and
 * setIsDimensionTable do nothing, so the values never change after construction.
 */
package io.lornelix.server.events;

import java.io.Serializable;

class ReadOnlyAddIndexStatus implements AddIndexStatus, Serializable {

    private final long totalInsert;
    private final long totalLines;

    ReadOnlyAddIndexStatus(long totalInsert, long totalLines) {
        this.totalInsert = totalInsert;
        this.totalLines = totalLines;
    }

    @Override
    public long getTotalInsert() {
        return totalInsert;
    }

    @Override
    public long getTotalLines() {
        return totalLines;
    }

    @Override
    public void update(boolean isEnd, int inode, long inserted, long total) {
    }

    @Override
    public void setIsDimensionTable() {
    }
}
