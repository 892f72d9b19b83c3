/*
 * Sends insert records to a remote node over one shared output stream. Each record is first
 * serialized into a private byte buffer, and only the finished bytes are written while holding the
 * lock, so concurrent callers never interleave records. Close takes the same lock, so it cannot
 * cut a write in half.
 */
package io.lornelix.server.load;

import io.lornelix.Table;
import io.lornelix.ValueConverter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class RemoteNodeSession implements LoadSession.NodeSession {

    private final Lock lock = new ReentrantLock();
    private final OutputStream outputStream;

    public RemoteNodeSession(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    @Override
    public void sendInsert(int iPart, Table table, int tableId, Object[] dims, Object[] values, Object[] aggregates, Object[] countDistinct,
        long nbRows)  throws IOException {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream(1024)) {
            try (DataOutputStream dos = new DataOutputStream(bos)) {
                // Record layout is marker byte 1, table id, partition index, the four value
                // arrays, then the row count; the reader must expect this exact order.
                dos.write(1);
                dos.writeInt(tableId);
                dos.writeInt(iPart);
                ValueConverter.write(dos, dims);
                ValueConverter.write(dos, values);
                ValueConverter.write(dos, aggregates);
                ValueConverter.write(dos, countDistinct);
                dos.writeLong(nbRows);
            }
            lock.lock();
            try {
                bos.writeTo(outputStream);
            } finally {
                lock.unlock();
            }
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
