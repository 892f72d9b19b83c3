/*
 * Node session used when the target node is this node: each insert runs directly on the calling
 * thread, successful inserts are counted, and close sends that count to the master node as a
 * summary.
 */
package io.lornelix.server.query;

import io.lornelix.Table;
import io.lornelix.ValueConverter;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.message.AddIndexExecutedInsertsSummary;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

class AddIndexLocalNodeSession implements AddIndexSession.NodeSession {

	private final AtomicLong executedInsertCounter = new AtomicLong();
	private final int requestId;
	private final int masterNodeId;
	private final Table table;

	AddIndexLocalNodeSession(int requestId, int masterNodeId, Table table) {
		this.requestId = requestId;
		this.masterNodeId = masterNodeId;
		this.table = table;
	}

	@Override
	public void sendInsert(int iPart, Object[] dims, Object[] values, Object[] aggregates, Object[] countDistinct, long nbRows) throws IOException {
		try {
			// Only aggregates and countDistinct go through a ValueConverter write-and-read round
			// trip; dims and values are passed unchanged.
			aggregates = ValueConverter.simulateWriteAndRead(aggregates);
			countDistinct = ValueConverter.simulateWriteAndRead(countDistinct);
			NodeServer.executeInsert(iPart, table, dims, values, aggregates, countDistinct, nbRows, requestId);
		} catch (InterruptedException e) {
			// Restores the interrupt flag and wraps the exception to fit the IOException signature
			// of the interface.
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
		// Reached only after executeInsert returns normally, so the counter holds completed
		// inserts.
		executedInsertCounter.incrementAndGet();
	}

	@Override
	public void close() {
		// The count is read when close is called, so inserts finishing after this are not
		// included.
		AddIndexExecutedInsertsSummary addIndexExecutedInsertsSummary = AddIndexExecutedInsertsSummary.newBuilder()
				.setRequestUniqueId(requestId)
				.setExecutedInsertCount(executedInsertCounter.get())
				.build();
		NetworkService.instance().sendToNode(masterNodeId, addIndexExecutedInsertsSummary);
	}
}
