/*
 * Reads a binary stream of row records for a SYNCHRONIZE request and inserts each one into the
 * table resolved from the record's index id, running every insert as a task on the node's insert
 * pool. processStream drives the read loop, processOneLine decodes one record, and insertRow
 * schedules the insert and tracks it with the shared completion latch. When the stream ends and no
 * task is pending, the number of records read is reported to the master node. A failure in any
 * task is stored in the volatile exception field and rethrown on the reading thread. handleError
 * reports a failure message to the master instead.
 */
package io.lornelix.server.operation.synchronize.stream;

import io.lornelix.KillQueryManager;
import io.lornelix.Table;
import io.lornelix.ValueConverter;
import io.lornelix.exception.IndexTooBigException;
import io.lornelix.memory.Memory;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.message.SynchronizeExecutedInsertsSummary;
import io.lornelix.server.net.message.SynchronizeInsertsExecutionError;
import io.lornelix.server.operation.IndexResolver;
import io.lornelix.server.operation.kill_query.KillQueryMasterOperation;
import io.lornelix.util.TaskCompletionLatch;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SynchronizeStreamProcessor {

	private final static Logger LOGGER = LogManager.getLogger(SynchronizeStreamProcessor.class);

	private final TaskCompletionLatch taskCompletionLatch;
	private final int requestId;
	private final int masterNodeId;
	private final IndexResolver indexResolver;
	/**
	 * Written by insert tasks on pool threads and read by the thread running processStream, so it
	 * is volatile; a later failure overwrites an earlier one.
	 */
	private volatile Exception exception;

	public SynchronizeStreamProcessor(int requestId, int masterNodeId, String schemaName, String tableName, Map<Integer, String> indexNames) {
		this.taskCompletionLatch = new TaskCompletionLatch();
		this.requestId = requestId;
		this.masterNodeId = masterNodeId;
		this.indexResolver = new IndexResolver(schemaName, tableName, indexNames);
	}

	public void processStream(InputStream inputStream) throws Exception {
		long executedInsertCount = 0;
		try (DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(inputStream))) {

			Map<Object, Object> objectsPool = new HashMap<>();
			// Each record starts with one byte that is read and discarded; -1 there means the
			// stream has ended cleanly, and any other value starts a record.
			while (-1 != dataInputStream.read()) {

				// Exit as soon as possible if the query is killed or exception has occurred
				if (KillQueryManager.getInstance().isKilled(requestId)) {
					// Returning here sends no summary and does not wait for tasks already
					// submitted.
					return;
				} else if (null != exception) {
					// A failure in an earlier async insert stops reading at once rather than
					// decoding the rest of the stream.
					throw exception;
				}

				processOneLine(objectsPool, dataInputStream);
				// Counts records handed to the pool, not confirmed inserts; failed inserts surface
				// through exception before any summary is sent.
				executedInsertCount++;
			}
		}

		// Wait until all async tasks have finished
		while (!this.taskCompletionLatch.awaitAllCompleted(100)) {
			if (null != this.exception) {
				throw this.exception;
			}
		}

		sendSynchronizeInsertRowSummary(executedInsertCount);
	}

	private void processOneLine(Map<Object, Object> objectsPool, DataInputStream dataInputStream)
		throws IOException, InterruptedException {

		int indexId = dataInputStream.readInt();
		Table table = indexResolver.resolveIndex(indexId);
		int partitionIndex = dataInputStream.readInt();
		Object[] dims = ValueConverter.read(dataInputStream);
		Object[] values = ValueConverter.read(dataInputStream);
		Object[] aggs = ValueConverter.read(dataInputStream);
		Object[] counts = ValueConverter.read(dataInputStream);
		// Empty arrays become null for the insert, while the memory computation below still gets
		// the original arrays.
		Object[] aggregates = aggs.length == 0 ? null : aggs;
		Object[] countDistinct = counts.length == 0 ? null : counts;
		long nbRows = dataInputStream.readLong();

		// The computed size travels with the task to executeOnInsertPool.
		int memoryUsed = Memory.optimizeAndComputedUsedMemory(objectsPool, dims, values, aggs, counts);
		insertRow(memoryUsed, partitionIndex, table, dims, values, aggregates, countDistinct, nbRows);
		// The pool is emptied after each record, so it only ever holds entries from one record.
		objectsPool.clear();
	}

	private void insertRow(
		int memoryUsed,
		int partitionIndex,
		Table table,
		Object[] dims,
		Object[] values,
		Object[] aggregates,
		Object[] countDistinct,
		long nbRows) throws InterruptedException {

		// Counted before submission so the wait loop can never see zero pending while this task is
		// still queued.
		this.taskCompletionLatch.incrementPendingTask();
		NodeServer.executeOnInsertPool(
			() -> {
				try {
					// Once any task has failed, tasks still queued skip their insert but still
					// release the latch.
					if (null == this.exception) {
						NodeServer.executeInsert(partitionIndex, table, dims, values, aggregates, countDistinct, nbRows, requestId);
					}
				}
				catch (Exception ex) {
					this.exception = ex;
					if (ex instanceof IndexTooBigException) {
						// An oversized index also sends a kill for the whole request through the
						// master operation, in addition to recording the exception.
						KillQueryMasterOperation.execute(new KillQueryManager.KillContext(
							requestId, KillQueryManager.KillReason.INDEX_TOO_BIG, this.exception.getMessage(), table.getVTable().getFullName()));
						LOGGER.error("Index '{}' from table '{}' is too big. Sending a kill on the current request.", table.getName(), table.getVTable().getFullName(), this.exception);
					}
				}
				finally {
					// Runs on every path, so the latch can reach zero and the wait in
					// processStream can end.
					this.taskCompletionLatch.decrementPendingTask();
				}
			},
			memoryUsed);
	}

	private void sendSynchronizeInsertRowSummary(long executedInsertCount) throws Exception {
		// Checked again because a task can fail and then complete between the last poll and the
		// latch reporting completion, which the wait loop would miss.
		if (null != this.exception) {
			throw this.exception;
		}
		SynchronizeExecutedInsertsSummary summary = SynchronizeExecutedInsertsSummary.newBuilder()
			.setRequestUniqueId(requestId)
			.setExecutedInsertCount(executedInsertCount)
			.build();
		NetworkService.instance().sendToNode(this.masterNodeId, summary);
	}

	/**
	 * For an IOException with message "x", the master receives "Error during SYNCHRONIZE
	 * (IOException: x)".
	 */
	public void handleError(Exception exception) {
		final SynchronizeInsertsExecutionError.Builder builder = SynchronizeInsertsExecutionError.newBuilder()
			.setRequestUniqueId(this.requestId)
			.setErrorMessage(String.format("Error during SYNCHRONIZE (%s: %s)", exception.getClass().getSimpleName(), exception.getMessage()));
		NetworkService.instance().sendToNode(this.masterNodeId, builder.build());
	}

}
