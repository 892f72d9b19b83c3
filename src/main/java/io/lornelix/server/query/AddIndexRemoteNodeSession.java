/*
 * Node session that streams inserts to another node. Each record is first serialized into a
 * private buffer, then copied in one piece to the shared output stream under a lock, so records
 * written by concurrent callers never interleave. Close takes the same lock, so the stream is not
 * closed halfway through a copy.
 */
package io.lornelix.server.query;

import io.lornelix.ValueConverter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class AddIndexRemoteNodeSession implements AddIndexSession.NodeSession {

	private final Lock lock;
	private final OutputStream outputStream;

	AddIndexRemoteNodeSession(OutputStream outputStream) {
		this.lock = new ReentrantLock();
		this.outputStream = outputStream;
	}

	@Override
	public void sendInsert(int iPart, Object[] dims, Object[] values, Object[] aggregates, Object[] countDistinct, long nbRows) throws IOException {
		// 1024 is only the initial capacity; the buffer grows for larger records.
		try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024)) {
			try (DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream)) {
				// Record layout: marker byte 1, int partition, the dims, values, aggregates and
				// countDistinct arrays, then the long row count.
				dataOutputStream.write(1);
				dataOutputStream.writeInt(iPart);
				ValueConverter.write(dataOutputStream, dims);
				ValueConverter.write(dataOutputStream, values);
				ValueConverter.write(dataOutputStream, aggregates);
				ValueConverter.write(dataOutputStream, countDistinct);
				dataOutputStream.writeLong(nbRows);
			}
			// The lock covers only the copy; serialization happens outside it, so callers
			// serialize in parallel.
			this.lock.lock();
			try {
				byteArrayOutputStream.writeTo(this.outputStream);
			} finally {
				this.lock.unlock();
			}
		}
	}

	@Override
	public void close() throws IOException {
		this.lock.lock();
		try {
			this.outputStream.close();
		} finally {
			this.lock.unlock();
		}
	}
}
