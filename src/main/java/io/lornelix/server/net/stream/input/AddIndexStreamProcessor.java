/*
 * Reads a stream of rows for a new index and inserts them through the node's insert pool, one
 * asynchronous task per row. Insert tasks store their first failure in a shared volatile field.
 * The reading thread checks it before each record and while waiting for pending inserts. Once
 * every insert has finished, the master receives either the number of records read or an error
 * message carrying an index-too-big flag. A killed request stops reading without sending either.
 */
package io.lornelix.server.net.stream.input;

import io.lornelix.KillQueryManager;
import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.ValueConverter;
import io.lornelix.exception.IndexTooBigException;
import io.lornelix.memory.Memory;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.message.AddIndexExecutedInsertsSummary;
import io.lornelix.server.net.message.AddIndexInsertsExecutionError;
import io.lornelix.util.TaskCompletionLatch;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Inserts the rows that a node computing a new index sends for this node's partitions, then tells
 * the master how many it inserted, or why it failed.
 */
class AddIndexStreamProcessor {

    private final TaskCompletionLatch taskCompletionLatch = new TaskCompletionLatch();
    private final int requestId;
    private final int masterNodeId;
    private final String schemaName;
    private final String vTableName;
    private final String tableName;
    /**
     * Failure of an insert task, written by pool threads and read by the stream thread.
     */
    private volatile Exception exception;

    AddIndexStreamProcessor(int requestId, int masterNodeId, String schemaName, String vTableName, String tableName) {
        this.requestId = requestId;
        this.masterNodeId = masterNodeId;
        this.schemaName = schemaName;
        this.vTableName = vTableName;
        this.tableName = tableName;
    }

    void processStream(InputStream inputStream) {
        try {
            VTable vTable = Schemas.getVTable(schemaName, vTableName);
            Table table = null == vTable ? null : vTable.getTable(tableName);
            // A missing table or index is raised as an IOException so that the catch below reports
            // it to the master like any other failure.
            if (null == table) {
                throw new IOException(String.format("Index `%s` of table `%s`.`%s` not found", tableName, schemaName, vTableName));
            }
            long executedInsertCount = 0;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(inputStream))) {
                Map<Object, Object> objectsPool = new HashMap<>();
                // Each record starts with the byte 1, then: partition, dims, values, aggregates, count
                // distinct and the number of rows.
                while (-1 != in.read()) {
                    // The byte read by the loop condition only detects the end of the stream; its
                    // value is not checked.
                    if (KillQueryManager.getInstance().isKilled(requestId)) {
                        return;
                    }
                    // Stops reading at the next record after an insert has failed, instead of
                    // parsing the rest of the stream.
                    if (null != exception) {
                        throw exception;
                    }
                    int partition = in.readInt();
                    Object[] dims = ValueConverter.read(in);
                    Object[] values = ValueConverter.read(in);
                    Object[] aggs = ValueConverter.read(in);
                    Object[] counts = ValueConverter.read(in);
                    long nbRows = in.readLong();
                    // The row's memory size is computed with a pool that is cleared after every
                    // row, then passed with the task to the insert pool.
                    int memoryUsed = Memory.optimizeAndComputedUsedMemory(objectsPool, dims, values, aggs, counts);
                    insertRow(memoryUsed, partition, table, dims, values, 0 == aggs.length ? null : aggs,
                            0 == counts.length ? null : counts, nbRows);
                    objectsPool.clear();
                    executedInsertCount++;
                }
            }
            // Waits in 100 ms slices so that a failure ends the wait at once instead of after all
            // pending inserts.
            while (!taskCompletionLatch.awaitAllCompleted(100)) {
                if (null != exception) {
                    throw exception;
                }
            }
            // Checked again after the wait because the last task can fail between the final check
            // in the loop and the latch reaching zero.
            if (null != exception) {
                throw exception;
            }
            // executedInsertCount counts the records read. It is sent only when no insert failed.
            NetworkService.instance().sendToNode(masterNodeId, AddIndexExecutedInsertsSummary.newBuilder()
                    .setRequestUniqueId(requestId)
                    .setExecutedInsertCount(executedInsertCount)
                    .build());
        } catch (Exception e) {
            // Example: an IndexTooBigException with message "m" is sent as "Error during ADD INDEX
            // (IndexTooBigException: m)" with indexTooBig set.
            NetworkService.instance().sendToNode(masterNodeId, AddIndexInsertsExecutionError.newBuilder()
                    .setRequestUniqueId(requestId)
                    .setErrorMessage(String.format("Error during ADD INDEX (%s: %s)", e.getClass().getSimpleName(), e.getMessage()))
                    .setIndexTooBig(e instanceof IndexTooBigException)
                    .build());
        }
    }

    private void insertRow(int memoryUsed, int partition, Table table, Object[] dims, Object[] values,
                           Object[] aggregates, Object[] countDistinct, long nbRows) throws InterruptedException {
        // Incremented before submission so the latch cannot reach zero while this task is still
        // queued.
        taskCompletionLatch.incrementPendingTask();
        NodeServer.executeOnInsertPool(() -> {
            try {
                // Once any task has failed, queued tasks skip their insert but still count down
                // the latch in finally.
                if (null == exception) {
                    NodeServer.executeInsert(partition, table, dims, values, aggregates, countDistinct, nbRows, requestId);
                }
            } catch (IOException | InterruptedException | RuntimeException e) {
                exception = e;
            } finally {
                taskCompletionLatch.decrementPendingTask();
            }
        }, memoryUsed);
    }
}
