/*
 * Drives OutputStreamService streams over an EmbeddedChannel and reads what they send from its
 * outbound queue. The test plays the recipient by feeding status and closed messages back into the
 * same singleton service. Overrides set before each test shrink the buffer to 8 bytes and the
 * window to 10, so 20 bytes need three chunks and hit the window twice. The tests cover a stream
 * small enough for one message, the chunked case with its flow control, and a write after the
 * recipient closed the stream.
 */
package io.lornelix.server.net.stream.output;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.lornelix.conf.ConfNetworkOptions;
import io.lornelix.server.net.codec.StreamChunk;
import io.lornelix.server.net.message.DataFlowRecipientClosed;
import io.lornelix.server.net.message.DataFlowRecipientStatus;
import io.lornelix.server.net.message.EndDataStream;
import io.lornelix.server.net.message.SelfContentSelect;
import io.lornelix.server.net.message.StartSelectDataStream;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NettyOutputStreamTest {

    /**
     * A fresh channel per test, because JUnit makes a new instance for each test method, so
     * messages from one test never reach another's assertions.
     */
    private final EmbeddedChannel channel = new EmbeddedChannel();

    /**
     * Set before each test so the buffer size (8) and window (10) are small enough for the
     * chunking and waiting traced in the large-stream test.
     */
    @BeforeEach
    void smallBuffers() {
        ConfNetworkOptions.OUTPUT_STREAM_BUFFER_SIZE.setOverride(8);
        ConfNetworkOptions.STREAM_WINDOW_SIZE.setOverride(10);
    }

    /**
     * The overrides live on the shared configuration options, so they are cleared to put later
     * tests back on the defaults.
     */
    @AfterEach
    void defaults() {
        ConfNetworkOptions.OUTPUT_STREAM_BUFFER_SIZE.clearOverride();
        ConfNetworkOptions.STREAM_WINDOW_SIZE.clearOverride();
    }

    @Test
    void smallStreamGoesAsOneMessage() throws IOException {
        // Three bytes stay under the 8-byte buffer, so on close the whole stream goes out as one
        // SelfContentSelect with the request id (5) and sub-request id (1) given here, and nothing
        // follows it.
        try (OutputStream out = OutputStreamService.instance().openSelectStream(channel, 5, 1, true)) {
            out.write(new byte[] {1, 2, 3});
            out.flush();
        }
        SelfContentSelect message = channel.readOutbound();
        assertEquals(5, message.getRequestUniqueId());
        assertEquals(1, message.getSubRequestId());
        assertArrayEquals(new byte[] {1, 2, 3}, message.getData().toByteArray());
        assertNull(channel.readOutbound());
    }

    @Test
    void largeStreamWaitsForTheRecipientWithinItsWindow() throws Exception {
        // Bytes 0 to 19, so the chunks joined in order can be compared with the source.
        byte[] data = new byte[20];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        OutputStream out = OutputStreamService.instance().openSelectStream(channel, 5, 0, false);
        // The write runs on its own thread because it blocks once the window is full, and only the
        // test thread can report consumption to release it.
        Thread writer = new Thread(() -> {
            try (out) {
                out.write(data);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        writer.start();
        // Two messages: the StartSelectDataStream and the first 8-byte chunk.
        awaitBlocked(writer, 2);
        StartSelectDataStream start = channel.readOutbound();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        received.write(chunk(start));
        // 8 bytes in flight, the next 8 would pass the window of 10
        assertNull(channel.readOutbound());

        // Consumed counts are running totals (8, then 16), not increments. With 8 acknowledged
        // nothing is in flight, so the second chunk, bytes 8 to 15, is sent.
        consumed(start, 8);
        awaitBlocked(writer, 1);
        received.write(chunk(start));
        // The last 4 bytes would put 8 + 4 = 12 bytes in flight, over the window of 10, so the
        // writer waits again.
        assertNull(channel.readOutbound());

        // At 16 consumed the remaining 4 bytes fit. The writer then closes the stream, which sends
        // the final chunk and an EndDataStream with the same id.
        consumed(start, 16);
        writer.join(10_000L);
        received.write(chunk(start));
        assertEquals(start.getStreamId(), ((EndDataStream) channel.readOutbound()).getStreamId());
        assertArrayEquals(data, received.toByteArray());
    }

    /**
     * Polls every 5 ms until the writer sits in a timed wait with at least the given number of
     * messages queued, or has ended. There is no timeout here: the loop ends only by those two
     * conditions.
     */
    private void awaitBlocked(Thread writer, int messages) throws InterruptedException {
        while ((writer.getState() != Thread.State.TIMED_WAITING || channel.outboundMessages().size() < messages) && writer.isAlive()) {
            Thread.sleep(5L);
        }
    }

    /**
     * Takes the next outbound message as a StreamChunk, checks that it belongs to the started
     * stream, and copies out its bytes.
     */
    private byte[] chunk(StartSelectDataStream start) {
        StreamChunk chunk = channel.readOutbound();
        assertEquals(start.getStreamId(), chunk.streamId());
        return ByteBufUtil.getBytes(chunk.content());
    }

    /**
     * Plays the recipient: hands the service a status for the stream with a cumulative consumed
     * count, as if it had arrived from the network.
     */
    private static void consumed(StartSelectDataStream start, long bytes) {
        OutputStreamService.instance().handleRecipientStatus(DataFlowRecipientStatus.newBuilder()
                .setStreamId(start.getStreamId()).setConsumedBytes(bytes).build());
    }

    @Test
    void writeFailsOnceTheRecipientClosedTheStream() throws IOException {
        OutputStream out = OutputStreamService.instance().openSelectStream(channel, 5, 0, false);
        // Nine bytes exceed the 8-byte buffer, so the stream has already sent a
        // StartSelectDataStream, whose id the closed message must name.
        out.write(new byte[9]);
        StartSelectDataStream start = channel.readOutbound();
        // Once the recipient reports the stream closed, the next write fails with an IOException
        // instead of sending.
        OutputStreamService.instance().handleRecipientClosed(DataFlowRecipientClosed.newBuilder()
                .setStreamId(start.getStreamId()).setErrorMessage("query killed").build());
        assertThrows(IOException.class, () -> out.write(1));
    }
}
