/*
 * Reads a binary stream of row records and hands each decoded row to the node's insert pool as an
 * asynchronous task. A shared latch counts the insert tasks still pending. A volatile field holds
 * the failure from any insert task, and both the reading loop and the final wait check it, so an
 * error stops further reading and is rethrown to the caller. After the stream ends and every task
 * has finished, a summary with the number of rows submitted is sent to the master node.
 * handleError sends an error message to that node instead.
 */
package io.lornelix.server.operation.load;

import io.lornelix.KillQueryManager;
import io.lornelix.Table;
import io.lornelix.ValueConverter;
import io.lornelix.exception.IndexTooBigException;
import io.lornelix.memory.Memory;
import io.lornelix.server.NodeServer;
import io.lornelix.server.load.FileLoadStatus;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.message.LoadExecutedInsertsSummary;
import io.lornelix.server.net.message.LoadInsertsExecutionError;
import io.lornelix.server.operation.IndexResolver;
import io.lornelix.util.TaskCompletionLatch;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class LoadStreamProcessor {

  /**
   * Counts insert tasks submitted but not yet finished; each task increments it before submission
   * and decrements it in its finally block.
   */
  private final TaskCompletionLatch taskCompletionLatch = new TaskCompletionLatch();

  private final int requestId;

  private final String path;

  private final int masterNodeId;

  private final IndexResolver indexResolver;

  /**
   * Written by insert tasks on pool threads and read by the stream-reading thread, hence volatile;
   * once set, tasks that have not yet run skip their insert.
   */
  private volatile Exception exception;

  public LoadStreamProcessor(int requestId, String path, int masterNodeId, String schemaName, String tableName, Map<Integer, String> indexNames) {
    this.requestId = requestId;
    this.path = path;
    this.masterNodeId = masterNodeId;
    this.indexResolver = new IndexResolver(schemaName, tableName, indexNames);
  }

  public void processStream(InputStream inputStream) throws Exception {
    long executedInsertCount = 0;

    try (DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(inputStream))) {

      Map<Object, Object> objectsPool = new HashMap<>();
      // every row starts with one leading byte; end of stream ends the load
      while (-1 != dataInputStream.read()) {
        // A killed request returns at once, without waiting for pending tasks and without sending
        // a summary.
        if (KillQueryManager.getInstance().isKilled(requestId)) {
          return;
        }
        if (null != exception) {
          throw exception;
        }
        processOneLine(objectsPool, dataInputStream);
        // Counts rows submitted to the pool, not rows whose insert has completed.
        executedInsertCount += 1;
      }
    }

    // Waits with a timeout argument of 100 on each pass, so a task failure is rethrown without
    // waiting for all remaining tasks to drain.
    while (!taskCompletionLatch.awaitAllCompleted(100)) {
      if (null != exception) {
        throw exception;
      }
    }

    sendLoadInsertRowSummary(executedInsertCount);
  }

  private void processOneLine(Map<Object, Object> objectsPool, DataInputStream dataInputStream) throws IOException, InterruptedException {
    // Record layout after the leading byte: index id, partition index, four value arrays (dims,
    // values, aggregates, distinct counts), then a long row count.
    int indexId = dataInputStream.readInt();
    Table table = indexResolver.resolveIndex(indexId);

    int partitionIndex = dataInputStream.readInt();
    Object[] dims = ValueConverter.read(dataInputStream);
    Object[] values = ValueConverter.read(dataInputStream);
    Object[] aggs = ValueConverter.read(dataInputStream);
    Object[] counts = ValueConverter.read(dataInputStream);
    // An empty aggregates or distinct-count array is passed on as null, while the memory
    // computation below still receives the raw arrays.
    Object[] aggregates = 0 == aggs.length ? null : aggs;
    Object[] countDistinct = 0 == counts.length ? null : counts;

    long nbRows = dataInputStream.readLong();

    // The pool is shared by the four arrays of one row and cleared afterwards, so its entries
    // never carry over to the next row.
    int memoryUsed = Memory.optimizeAndComputedUsedMemory(objectsPool, dims, values, aggs, counts);

    insertRow(memoryUsed, partitionIndex, table, dims, values, aggregates, countDistinct, nbRows);

    objectsPool.clear();
  }

  private void insertRow(int memoryUsed, int partitionIndex, Table table, Object[] dims, Object[] values, Object[] aggregates, Object[] countDistinct, long nbRows) throws InterruptedException {
    // Incremented before submission so the latch cannot report completion while this task is
    // queued.
    taskCompletionLatch.incrementPendingTask();

    NodeServer.executeOnInsertPool(() -> {
      try {
        // Skips the insert once any earlier task has failed; the finally block still decrements
        // the latch.
        if (null == exception) {
          NodeServer.executeInsert(partitionIndex, table, dims, values, aggregates, countDistinct, nbRows, requestId);
        }
      } catch (IOException | InterruptedException | RuntimeException e) {
        exception = e;
        return;
      } finally {
        taskCompletionLatch.decrementPendingTask();
      }
    }, memoryUsed);
  }

  private void sendLoadInsertRowSummary(long executedInsertCount) throws Exception {
    // Last check, in case a task failed after the wait loop's final look at the field.
    if (null != exception) {
      throw exception;
    }

    LoadExecutedInsertsSummary summary = LoadExecutedInsertsSummary.newBuilder()
            .setRequestUniqueId(requestId)
            .setPath(path)
            .setExecutedInsertCount(executedInsertCount)
            .build();

    NetworkService.instance().sendToNode(masterNodeId, summary);
  }

  /**
   * Reports the failure to the master node as "Error during LOAD (SimpleClassName: message)"; only
   * IndexTooBigException also sets the INDEX_TOO_BIG reason.
   */
  public void handleError(Exception exception) {
    LoadInsertsExecutionError.Builder builder = LoadInsertsExecutionError.newBuilder()
            .setRequestUniqueId(requestId)
            .setPath(path)
            .setErrorMessage(String.format("Error during LOAD (%s: %s)", exception.getClass().getSimpleName(), exception.getMessage()));
    if (exception instanceof IndexTooBigException) {
      builder.setReason(FileLoadStatus.Reason.INDEX_TOO_BIG.toString());
    }
    NetworkService.instance().sendToNode(masterNodeId, builder.build());
  }

}
