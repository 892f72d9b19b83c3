/*
 * Encodes outgoing protobuf messages and stream chunks into frames, and decodes incoming frames
 * back into NodeMessage or StreamChunk objects. The first byte selects the layout. Kind 1 is
 * followed by the 4-byte sender node id, the 4-byte type id from MessageTypes and the serialized
 * message. Kind 2 is followed by an 8-byte stream id and the raw chunk bytes. Each decoded message
 * also records its sender's node id on the channel through ChannelHelper.
 */
package io.lornelix.server.net.codec;

import com.google.protobuf.Message;

import io.lornelix.server.net.ChannelHelper;
import io.lornelix.server.net.NodeMessage;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageCodec;

import java.util.List;
import java.util.function.IntSupplier;

/**
 * Turns frames into messages and chunks, and back. A frame starts with its kind: a message frame
 * holds the sender's node id, the message type and the message; a chunk frame holds the stream id
 * and the data.
 */
@ChannelHandler.Sharable
public class MessageCodec extends MessageToMessageCodec<ByteBuf, Object> {

    private static final byte MESSAGE = 1;
    private static final byte CHUNK = 2;

    private final IntSupplier localNodeId;

    public MessageCodec(IntSupplier localNodeId) {
        this.localNodeId = localNodeId;
    }

    @Override
    public boolean acceptOutboundMessage(Object msg) {
        // Any other outbound object passes through this codec untouched to the next handler.
        return msg instanceof Message || msg instanceof StreamChunk;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, Object msg, List<Object> out) throws Exception {
        if (msg instanceof StreamChunk) {
            StreamChunk chunk = (StreamChunk) msg;
            // 9 bytes: one kind byte plus the 8-byte stream id.
            ByteBuf header = ctx.alloc().buffer(9);
            header.writeByte(CHUNK).writeLong(chunk.streamId());
            // The chunk's buffer is retained because the codec releases the chunk once encode
            // returns. The composite buffer owns that extra reference.
            out.add(ctx.alloc().compositeBuffer(2).addComponents(true, header, chunk.content().retain()));
        } else {
            Message message = (Message) msg;
            // The 9 header bytes are the kind byte, node id and type id, so the buffer is sized
            // exactly for one message.
            ByteBuf buf = ctx.alloc().buffer(9 + message.getSerializedSize());
            buf.writeByte(MESSAGE).writeInt(localNodeId.getAsInt()).writeInt(MessageTypes.instance().typeId(message));
            try (ByteBufOutputStream output = new ByteBufOutputStream(buf)) {
                message.writeTo(output);
            }
            out.add(buf);
        }
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf frame, List<Object> out) throws Exception {
        byte kind = frame.readByte();
        if (CHUNK == kind) {
            long streamId = frame.readLong();
            // retainedSlice keeps the chunk bytes alive after the codec releases the incoming
            // frame; the StreamChunk owns that reference.
            out.add(new StreamChunk(streamId, frame.retainedSlice()));
        } else if (MESSAGE == kind) {
            int nodeId = frame.readInt();
            int typeId = frame.readInt();
            Message message;
            try (ByteBufInputStream input = new ByteBufInputStream(frame)) {
                // The parser reads to the end of the buffer, so it must hold exactly one message
                // after the header.
                message = (Message) MessageTypes.instance().parser(typeId).parseFrom(input);
            }
            ChannelHelper.setNodeId(ctx.channel(), nodeId);
            out.add(new NodeMessage(nodeId, message));
        } else {
            throw new IllegalStateException("Unknown frame kind: " + kind);
        }
    }
}
