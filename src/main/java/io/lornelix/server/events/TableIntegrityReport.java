package io.lornelix.server.events;

import io.lornelix.VTable;

/**
 * One integrity failure of a table, or of one of its indexes.
 */
public class TableIntegrityReport {

    private final String tableName;
    private final String indexName;
    private final String message;
    private final long errorCount;
    private final long fixedCount;

    public TableIntegrityReport(VTable vTable, String indexName, String message, long errorCount, long fixedCount) {
        this.tableName = vTable.getFullName();
        this.indexName = indexName;
        this.message = message;
        this.errorCount = errorCount;
        this.fixedCount = fixedCount;
    }

    public TableIntegrityReport(VTable vTable, String indexName, String message) {
        this(vTable, indexName, message, 1L, 0L);
    }

    public String getTableName() {
        return tableName;
    }

    public String getIndexName() {
        return indexName;
    }

    public String getMessage() {
        return message;
    }

    public long getErrorCount() {
        return errorCount;
    }

    public long getFixedCount() {
        return fixedCount;
    }
}
