/*
 * Executes inserts directly on this node through NodeServer and counts each one that returns
 * normally. On close it sends that count, tagged with the request id and load path, to the master
 * node as a LoadExecutedInsertsSummary.
 */
package io.lornelix.server.load;

import io.lornelix.Table;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.message.LoadExecutedInsertsSummary;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

class LocalNodeSession implements LoadSession.NodeSession {

    /**
     * Incremented only after NodeServer.executeInsert returns, so failed inserts are not reported.
     */
    private final AtomicLong executedInsertCount = new AtomicLong();

    private final int requestId;

    private final int masterNodeId;

    private final String path;

    LocalNodeSession(int requestId, int masterNodeId, String path) {
        this.requestId = requestId;
        this.masterNodeId = masterNodeId;
        this.path = path;
    }

    @Override
    public void sendInsert(int iPart, Table table, int tableId, Object[] dims,
                           Object[] values, Object[] aggregates, Object[] countDistinct, long nbRows) throws IOException {
        try {
            NodeServer.executeInsert(iPart, table, dims, values, aggregates, countDistinct, nbRows, requestId);
            executedInsertCount.incrementAndGet();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, because the interface only allows
            // IOException to escape.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    @Override
    public void close() throws IOException {
        // Sent on every close, even when the count is zero, so the master receives a summary from
        // this node.
        LoadExecutedInsertsSummary summary = LoadExecutedInsertsSummary.newBuilder()
                .setRequestUniqueId(requestId)
                .setPath(path)
                .setExecutedInsertCount(executedInsertCount.get())
                .build();
        NetworkService.instance().sendToNode(masterNodeId, summary);
    }
}
