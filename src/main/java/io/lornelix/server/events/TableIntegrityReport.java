/*
 * Carries the index name and message of one table integrity failure.
 */
package io.lornelix.server.events;

import io.lornelix.VTable;

/**
 * One integrity failure of a table, or of one of its indexes.
 */
public class TableIntegrityReport {

    private final String indexName;
    private final String message;

    public TableIntegrityReport(VTable vTable, String indexName, String message, long errorCount, long fixedCount) {
        this.indexName = indexName;
        this.message = message;
    }

    public TableIntegrityReport(VTable vTable, String indexName, String message) {
        // Passes one error and zero fixed, the counts of a single failure left unrepaired.
        this(vTable, indexName, message, 1L, 0L);
    }

    public String getIndexName() {
        return indexName;
    }

    public String getMessage() {
        return message;
    }
}
