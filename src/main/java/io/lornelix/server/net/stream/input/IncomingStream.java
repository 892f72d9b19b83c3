/*
 * Wraps a NettyInputStream and counts the bytes the consumer reads or skips. Each time the
 * unacknowledged count reaches a quarter of the window, it writes a DataFlowRecipientStatus with
 * the total consumed so far on the channel.
 */
package io.lornelix.server.net.stream.input;

import io.lornelix.server.net.message.DataFlowRecipientStatus;
import io.netty.channel.Channel;

import java.io.FilterInputStream;
import java.io.IOException;

/**
 * The recipient side of a stream: reads the NettyInputStream and reports the consumed bytes to the
 * sender each time a quarter of the window has been read.
 */
class IncomingStream extends FilterInputStream {

    private final long streamId;
    private final Channel channel;
    private final long ackStep;
    private long consumed;
    private long acknowledged;
    private boolean endReached;

    IncomingStream(long streamId, Channel channel, NettyInputStream input, long windowSize) {
        super(input);
        this.streamId = streamId;
        this.channel = channel;
        // Example: a 1,000,000-byte window gives a step of 250,000. A window under 4 bytes gives
        // 1, which acknowledges every byte.
        this.ackStep = Math.max(1L, windowSize / 4);
    }

    NettyInputStream input() {
        return (NettyInputStream) in;
    }

    boolean endReached() {
        return endReached;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        // A -1 from read() marks the end instead of counting a byte.
        consumed(b < 0 ? -1 : 1);
        return b;
    }

    @Override
    public int read(byte[] bytes, int off, int len) throws IOException {
        int n = in.read(bytes, off, len);
        consumed(n);
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = in.skip(n);
        consumed((int) skipped);
        return skipped;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    private void consumed(int n) {
        if (n < 0) {
            endReached = true;
            return;
        }
        consumed += n;
        // consumedBytes is cumulative. With a 250,000 step, a read that reaches 300,000 sends
        // 300,000, and the next status is due at 550,000.
        if (consumed - acknowledged >= ackStep) {
            acknowledged = consumed;
            channel.writeAndFlush(DataFlowRecipientStatus.newBuilder().setStreamId(streamId).setConsumedBytes(consumed).build());
        }
    }
}
