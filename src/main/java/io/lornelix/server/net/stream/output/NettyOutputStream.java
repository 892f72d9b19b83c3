/*
 * Buffers written bytes and sends them to another node over a Netty channel in one of two forms. A
 * stream whose data never overflowed its buffer goes at close as a single self-content message.
 * Any other stream sends a start message, StreamChunk messages and an EndDataStream marker. Flow
 * control compares sentBytes, the bytes handed to the channel, with consumedBytes, the recipient's
 * cumulative report; awaitWindow blocks a sender until the gap fits the window, the recipient
 * closes, the channel closes or the timeout ends. consumed, recipientClosed and the channel close
 * listener all signal one condition to wake it, and close unregisters from the owning service even
 * when its last send fails.
 */
package io.lornelix.server.net.stream.output;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import io.lornelix.server.net.codec.StreamChunk;
import io.lornelix.server.net.message.EndDataStream;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.function.LongFunction;

/**
 * OutputStream to another node. Data is sent in chunks of the buffer size after a start message;
 * a stream closed before its first chunk goes as one self-content message. At most windowSize
 * bytes are in flight before the recipient reports what it consumed.
 */
class NettyOutputStream extends OutputStream {

    /**
     * Guards sentBytes, consumedBytes and recipientError, which consumed and recipientClosed
     * update apart from the writing methods; the condition is signalled whenever one of them may
     * unblock awaitWindow.
     */
    private final Lock lock = new ReentrantLock();
    private final Condition condition = lock.newCondition();
    /**
     * Kept as a field so close can remove this exact listener from the channel's close future.
     */
    private final ChannelFutureListener closeListener = future -> wakeUp();

    private final OutputStreamService service;
    private final long streamId;
    private final Channel channel;
    private final LongFunction<Message> startMessage;
    private final Function<ByteString, Message> selfContentMessage;
    private final int bufferSize;
    private final long windowSize;
    private final long timeoutMillis;

    private byte[] buffer;
    private int count;
    private boolean started;
    private boolean closed;
    private long sentBytes;
    private long consumedBytes;
    private String recipientError;
    private ChannelFuture lastWrite;

    NettyOutputStream(OutputStreamService service, long streamId, Channel channel, LongFunction<Message> startMessage,
                      Function<ByteString, Message> selfContentMessage, int bufferSize, long windowSize, long timeoutMillis) {
        this.service = service;
        this.streamId = streamId;
        this.channel = channel;
        this.startMessage = startMessage;
        this.selfContentMessage = selfContentMessage;
        // At least one byte, so each write can still place a byte after a send instead of finding
        // an empty buffer full again.
        this.bufferSize = Math.max(1, bufferSize);
        this.windowSize = windowSize;
        this.timeoutMillis = timeoutMillis;
        this.buffer = new byte[this.bufferSize];
        // A null channel is accepted here; ensureOpen then fails every write and close with "No
        // connection".
        if (null != channel) {
            channel.closeFuture().addListener(closeListener);
        }
    }

    long streamId() {
        return streamId;
    }

    @Override
    public void write(int b) throws IOException {
        ensureOpen();
        // The buffer is sent only when a further byte arrives, not as soon as it fills: with a
        // 4-byte buffer, writing exactly 4 bytes and closing still goes as one self-content
        // message.
        if (count == buffer.length) {
            sendBuffer();
        }
        buffer[count++] = (byte) b;
    }

    @Override
    public void write(byte[] bytes, int off, int len) throws IOException {
        ensureOpen();
        while (len > 0) {
            if (count == buffer.length) {
                sendBuffer();
            }
            // Copies as much as fits: with buffer size 8, count 6 and len 5, 2 bytes fill the
            // buffer, then the next pass sends it and copies the other 3.
            int n = Math.min(len, buffer.length - count);
            System.arraycopy(bytes, off, buffer, count, n);
            count += n;
            off += n;
            len -= n;
        }
    }

    /**
     * Sends the buffered data of a started stream; a stream not yet started keeps it, so that it can
     * still go as one self-content message.
     */
    @Override
    public void flush() throws IOException {
        ensureOpen();
        if (started && count > 0) {
            sendBuffer();
        }
    }

    @Override
    public void close() throws IOException {
        // A repeated close does nothing, also after a close that threw, since the finally block
        // sets closed.
        if (closed) {
            return;
        }
        try {
            ensureOpen();
            // Nothing has been sent yet, so the whole buffer, possibly empty, becomes one
            // self-content message and no start message is ever written.
            if (!started) {
                lastWrite = channel.writeAndFlush(selfContentMessage.apply(ByteString.copyFrom(buffer, 0, count)));
            } else {
                if (count > 0) {
                    sendBuffer();
                }
                lastWrite = channel.writeAndFlush(EndDataStream.newBuilder().setStreamId(streamId).build());
            }
            // Blocks until the final message is written, so a failed send surfaces as an
            // IOException from close.
            awaitLastWrite();
        } finally {
            // Runs on success and failure alike; once unregistered, later recipient reports for
            // this id are dropped by the service.
            closed = true;
            buffer = null;
            if (null != channel) {
                channel.closeFuture().removeListener(closeListener);
            }
            service.unregister(this);
        }
    }

    private void sendBuffer() throws IOException {
        if (!started) {
            // Written without a flush; the writeAndFlush of the first chunk below sends it ahead
            // of that chunk.
            channel.write(startMessage.apply(streamId));
            started = true;
        }
        int length = count;
        // Reserves the chunk's bytes in the window first; if this throws, no chunk is written and
        // the buffer is kept.
        awaitWindow(length);
        // wrappedBuffer shares the array rather than copying it, so the next line gives the stream
        // a fresh array instead of reusing one the pending write still reads.
        lastWrite = channel.writeAndFlush(new StreamChunk(streamId, Unpooled.wrappedBuffer(buffer, 0, length)));
        buffer = new byte[bufferSize];
        count = 0;
        // Only a write that has already failed is reported here; a pending one is not waited for.
        if (lastWrite.isDone() && !lastWrite.isSuccess()) {
            throw new IOException("Failed to send data of stream " + streamId, lastWrite.cause());
        }
    }

    private void awaitWindow(int length) throws IOException {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        lock.lock();
        // E.g. windowSize 100, sentBytes 80, consumedBytes 30, length 60: 50 + 60 exceeds 100, so
        // it waits; once consumed reports 70, 10 + 60 fits and the chunk goes.
        try {
            // A chunk larger than the window still goes once nothing is in flight.
            while (sentBytes > consumedBytes && sentBytes - consumedBytes + length > windowSize) {
                // A recipient close or a closed channel ends the wait with an error rather than at
                // the timeout.
                checkRecipient();
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0L) {
                    throw new IOException("Stream " + streamId + " blocked for more than " + timeoutMillis + " ms");
                }
                // Returns on a signal, a spurious wake-up or the timeout; the loop rechecks the
                // window and the single deadline each time.
                condition.awaitNanos(remaining);
            }
            // Checked even when no wait was needed, so no chunk is counted or sent after the
            // recipient closed.
            checkRecipient();
            sentBytes += length;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the wait cleared before wrapping the interruption
            // in an IOException.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } finally {
            lock.unlock();
        }
    }

    private void awaitLastWrite() throws IOException {
        // Skipped on the channel's own event-loop thread, because that thread completes the write
        // and Netty rejects a blocking await there.
        if (null == lastWrite || channel.eventLoop().inEventLoop()) {
            return;
        }
        try {
            if (!lastWrite.await(timeoutMillis)) {
                throw new IOException("Stream " + streamId + " not sent after " + timeoutMillis + " ms");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        if (!lastWrite.isSuccess()) {
            throw new IOException("Failed to send stream " + streamId, lastWrite.cause());
        }
    }

    private void ensureOpen() throws IOException {
        if (closed) {
            throw new IOException("Stream " + streamId + " is closed");
        }
        if (null == channel) {
            throw new IOException("No connection for stream " + streamId);
        }
        lock.lock();
        try {
            checkRecipient();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Callers hold the lock, under which recipientError is written.
     */
    private void checkRecipient() throws IOException {
        if (null != recipientError) {
            throw new IOException("Recipient of stream " + streamId + " closed it: " + recipientError);
        }
        if (!channel.isActive()) {
            throw new IOException("Connection of stream " + streamId + " is closed");
        }
    }

    void consumed(long bytes) {
        lock.lock();
        try {
            // Reports are cumulative byte counts; Math.max keeps the count from going back when
            // one arrives late, e.g. 500 after 700 leaves 700.
            consumedBytes = Math.max(consumedBytes, bytes);
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    void recipientClosed(String error) {
        lock.lock();
        try {
            // A null or empty error is replaced, so a non-null recipientError always marks the
            // stream as closed by the recipient.
            recipientError = null == error || error.isEmpty() ? "closed" : error;
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Runs when the channel closes, so a sender blocked in awaitWindow rechecks at once and fails
     * on the inactive channel instead of waiting out the timeout.
     */
    private void wakeUp() {
        lock.lock();
        try {
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }
}
