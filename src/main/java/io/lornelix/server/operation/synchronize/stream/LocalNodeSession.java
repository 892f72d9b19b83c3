/*
 * Runs each insert routed to the local node directly on it, counting those that return without
 * error. On close it sends that count to the master as a SynchronizeExecutedInsertsSummary tagged
 * with the request id, which is how the master learns this node's executed inserts.
 */
package io.lornelix.server.operation.synchronize.stream;

import io.lornelix.Table;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.message.SynchronizeExecutedInsertsSummary;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Executes the inserts meant for this node, and reports their count to the master on close.
 */
class LocalNodeSession implements FetchStreamSession.NodeSession {

    private final AtomicLong executedInsertCount = new AtomicLong();
    private final int requestId;
    private final int masterNodeId;

    LocalNodeSession(int requestId, int masterNodeId) {
        this.requestId = requestId;
        this.masterNodeId = masterNodeId;
    }

    @Override
    public void sendInsert(Table table, int tableId, int iPart, Object[] dims, Object[] values, Object[] aggregates,
            Object[] countDistinct, long nbRows) throws IOException {
        try {
            NodeServer.executeInsert(iPart, table, dims, values, aggregates, countDistinct, nbRows, requestId);
            // Counted only after executeInsert returns, so a failed insert is not reported as
            // executed.
            executedInsertCount.incrementAndGet();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and rethrows as IOException, the only checked exception
            // sendInsert declares.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    @Override
    public void close() {
        // Sends the count reached so far; inserts sent after close would not be included.
        NetworkService.instance().sendToNode(masterNodeId, SynchronizeExecutedInsertsSummary.newBuilder()
                .setRequestUniqueId(requestId)
                .setExecutedInsertCount(executedInsertCount.get())
                .build());
    }
}
