/*
 * Turns Netty buffers pushed in by a producer into a blocking InputStream for a reader. appendData
 * queues readable buffers and noMoreData marks the end of input, and both wake waiting readers.
 * read calls wait on the shared condition until there is data, the input has ended or the stream
 * is closed, for at most timeoutMillis per call. Buffers are dequeued and released as soon as they
 * are drained, and close releases whatever is still queued; each buffer handed in is either queued
 * or released.
 */
package io.lornelix.server.net.stream.input;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class NettyInputStream extends InputStream implements DataAppendable
{
    private final Lock lock = new ReentrantLock();
    private final Condition condition = lock.newCondition();
    private final Queue<ByteBuf> byteBufQueue = new ConcurrentLinkedQueue<>();

    /**
     * Upper bound on how long one read call waits in total, across all of its wake-ups.
     */
    private final long timeoutMillis;

    private boolean open = true;
    private boolean noMoreData = false;

    NettyInputStream(final long timeoutMillis)
    {
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public void appendData(final ByteBuf newBuffer)
    {
        // Empty buffers are released at once rather than queued, so no reader is woken for a
        // buffer with nothing in it.
        if (!newBuffer.isReadable())
        {
            ReferenceCountUtil.release(newBuffer);
            return;
        }

        lock.lock();
        try
        {
            // After close or end of input the buffer is released instead of queued, since no read
            // would consume or release it later.
            if (!open || noMoreData)
            {
                ReferenceCountUtil.release(newBuffer);
                return;
            }

            byteBufQueue.add(newBuffer);

            condition.signalAll();
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public void noMoreData()
    {
        lock.lock();
        try
        {
            noMoreData = true;

            condition.signalAll();
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public int read() throws IOException
    {
        final long start = System.nanoTime();
        lock.lock();
        try
        {
            // The condition is checked again after every wake-up, because signals also come from
            // close, noMoreData and buffer removal.
            while (open && !noMoreData && byteBufQueue.isEmpty())
            {
                condition.await(computeRemainingTime(start), TimeUnit.MILLISECONDS);
            }

            if (!open)
            {
                throw new IOException("Cannot read a closed stream");
            }

            // The queue can be empty here only when noMoreData was set, which means end of stream.
            if (byteBufQueue.isEmpty())
            {
                return -1;
            }

            try
            {
                final ByteBuf byteBuf = byteBufQueue.peek();
                // Masking turns the signed byte into the range 0-255, so byte -1 becomes 255 and
                // -1 stays free to mean end of stream.
                return 0xFF & byteBuf.readByte();
            }
            finally
            {
                cleanCurrentBufferIfNeeded();
            }
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
            throw new IOException(ex);
        }
        finally
        {
            lock.unlock();
        }
    }

    private long computeRemainingTime(final long startTimeNano) throws IOException
    {
        final long elapsedTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTimeNano);
        // E.g. with timeoutMillis 1000 and 400 ms already spent waiting, the next await gets 600
        // ms; at 1000 ms or more the read throws instead of waiting again.
        final long remainingTime = timeoutMillis - elapsedTime;

        if (0L >= remainingTime)
        {
            throw new IOException("No available data after " + timeoutMillis + " ms");
        }

        return remainingTime;
    }

    @Override
    public int read(final byte[] bytes) throws IOException
    {
        return read(bytes, 0, bytes.length);
    }

    @Override
    public int read(final byte[] bytes, final int off, final int len) throws IOException
    {
        Objects.requireNonNull(bytes, "Byte array must not be null");
        if (off < 0 || len < 0 || len > bytes.length - off)
        {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0)
        {
            return 0;
        }

        final long start = System.nanoTime();

        lock.lock();
        try
        {
            while (open && !noMoreData && byteBufQueue.isEmpty())
            {
                condition.await(computeRemainingTime(start), TimeUnit.MILLISECONDS);
            }

            if (!open)
            {
                throw new IOException("Cannot read a closed stream");
            }

            if (byteBufQueue.isEmpty())
            {
                return -1;
            }

            try
            {
                final ByteBuf byteBuf = byteBufQueue.peek();
                // Only the head buffer is read, so a call can return fewer bytes than requested
                // even when more are queued; e.g. len 100 with 30 bytes in the head returns 30.
                final int byteCount = Math.min(len, byteBuf.readableBytes());
                byteBuf.readBytes(bytes, off, byteCount);
                return byteCount;
            }
            finally
            {
                cleanCurrentBufferIfNeeded();
            }
        }
        catch (final InterruptedException ex)
        {
            Thread.currentThread().interrupt();
            throw new IOException(ex);
        }
        finally
        {
            lock.unlock();
        }
    }

    private void cleanCurrentBufferIfNeeded()
    {
        final ByteBuf byteBuf = byteBufQueue.peek();

        if (null != byteBuf && !byteBuf.isReadable())
        {
            byteBufQueue.remove();
            ReferenceCountUtil.release(byteBuf);
            condition.signalAll();
        }
    }

    @Override
    public int available()
    {
        // Runs without taking the lock and relies on the concurrent queue, so the total is a
        // snapshot that concurrent appends or reads can change.
        if (byteBufQueue.isEmpty())
        {
            return 0;
        }

        int readableBytes = 0;
        for (final ByteBuf byteBuf : byteBufQueue)
        {
            readableBytes += byteBuf.readableBytes();
        }
        return readableBytes;
    }

    @Override
    public void close()
    {
        lock.lock();
        try
        {
            open = false;

            // Queued buffers are released here because no read reaches them once open is false.
            while (!byteBufQueue.isEmpty())
            {
                final ByteBuf byteBuf = byteBufQueue.remove();
                byteBuf.release();
            }

            // Wakes blocked readers, which then see that open is false and throw.
            condition.signalAll();
        }
        finally
        {
            lock.unlock();
        }
    }
}
