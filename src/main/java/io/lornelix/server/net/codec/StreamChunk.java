package io.lornelix.server.net.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DefaultByteBufHolder;

/**
 * A piece of the data of a stream. Its buffer is owned by whoever holds the chunk.
 */
public class StreamChunk extends DefaultByteBufHolder {

    private final long streamId;

    public StreamChunk(long streamId, ByteBuf data) {
        super(data);
        this.streamId = streamId;
    }

    public long streamId() {
        return streamId;
    }

    @Override
    public String toString() {
        return "StreamChunk{streamId=" + streamId + ", bytes=" + content().readableBytes() + '}';
    }
}
