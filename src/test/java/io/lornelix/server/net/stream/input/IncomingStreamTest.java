/*
 * Feeds a NettyInputStream by hand, reads it through an IncomingStream bound to an
 * EmbeddedChannel, and checks the flow-control message the read leaves in the channel's outbound
 * queue. The stream id given to the IncomingStream (9) is the id the DataFlowRecipientStatus must
 * carry.
 */
package io.lornelix.server.net.stream.input;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.server.net.message.DataFlowRecipientStatus;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class IncomingStreamTest {

    @Test
    void consumedBytesAreReportedToTheSender() throws IOException {
        EmbeddedChannel channel = new EmbeddedChannel();
        NettyInputStream input = new NettyInputStream(1000L);
        IncomingStream stream = new IncomingStream(9L, channel, input, 16L);
        input.appendData(Unpooled.wrappedBuffer(new byte[] {1, 2, 3, 4, 5}));
        input.appendData(Unpooled.wrappedBuffer(new byte[] {6}));
        // noMoreData marks the end, so readAllBytes returns after the second buffer instead of
        // waiting for more data.
        input.noMoreData();

        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, stream.readAllBytes());
        DataFlowRecipientStatus status = channel.readOutbound();
        assertEquals(9L, status.getStreamId());
        // Only one status is expected, and it reports 5 bytes, the length of the first appended
        // buffer, although 6 were read. The final null check shows that neither the last byte nor
        // reaching the end sends another status.
        assertEquals(5L, status.getConsumedBytes());
        assertEquals(-1, stream.read());
        assertTrue(stream.endReached());
        assertNull(channel.readOutbound());
    }
}
