package io.lornelix.server.operation.synchronize.stream;

import io.lornelix.Table;
import io.lornelix.ValueConverter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Streams the inserts meant for another node, in the records its SynchronizeStreamProcessor
 * reads: a leading byte, index id, partition, the four value arrays, then the row count.
 */
class RemoteNodeSession implements FetchStreamSession.NodeSession {

    private final Lock lock = new ReentrantLock();
    private final OutputStream outputStream;

    RemoteNodeSession(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    @Override
    public void sendInsert(Table table, int tableId, int iPart, Object[] dims, Object[] values, Object[] aggregates,
            Object[] countDistinct, long nbRows) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(1024);
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.write(1);
            out.writeInt(tableId);
            out.writeInt(iPart);
            ValueConverter.write(out, dims);
            ValueConverter.write(out, values);
            ValueConverter.write(out, aggregates);
            ValueConverter.write(out, countDistinct);
            out.writeLong(nbRows);
        }
        lock.lock();
        try {
            bytes.writeTo(outputStream);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void close() throws IOException {
        lock.lock();
        try {
            outputStream.close();
        } finally {
            lock.unlock();
        }
    }
}
