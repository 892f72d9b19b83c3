package io.lornelix.server.operation.synchronize.stream;

import io.lornelix.Table;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Streams the inserts meant for another node in the records its SynchronizeStreamProcessor reads,
 * the same as a load sends them.
 */
class RemoteNodeSession implements FetchStreamSession.NodeSession {

    private final io.lornelix.server.load.RemoteNodeSession session;

    RemoteNodeSession(OutputStream outputStream) {
        this.session = new io.lornelix.server.load.RemoteNodeSession(outputStream);
    }

    @Override
    public void sendInsert(Table table, int tableId, int iPart, Object[] dims, Object[] values, Object[] aggregates,
            Object[] countDistinct, long nbRows) throws IOException {
        session.sendInsert(iPart, table, tableId, dims, values, aggregates, countDistinct, nbRows);
    }

    @Override
    public void close() throws IOException {
        session.close();
    }
}
