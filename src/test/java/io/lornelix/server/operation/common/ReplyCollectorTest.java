/*
 * Checks ReplyCollector, which is opened, told how many replies to expect, filled through the
 * static reply method by its id, and awaited with a timeout. The tests cover nodes counted as
 * missed, replies arriving after the collector closed, and awaiting fewer replies than expected,
 * with or without failing.
 */
package io.lornelix.server.operation.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class ReplyCollectorTest {

    @Test
    void unreachedNodesAreNotWaitedFor() throws IOException {
        ReplyCollector<String> collector = ReplyCollector.open();
        // With one node missed out of the three expected, two replies are left to wait for, so
        // await returns both within the timeout.
        collector.missed();
        collector.expect(3);
        ReplyCollector.reply(collector.id(), "a");
        ReplyCollector.reply(collector.id(), "b");
        assertEquals(2, collector.await(1000L).size());
        // Once closed, late replies are dropped.
        ReplyCollector.reply(collector.id(), "c");
        assertEquals(2, collector.await(0L, false).size());
    }

    @Test
    void missingRepliesFailOrAreLeftOut() throws IOException {
        ReplyCollector<String> failing = ReplyCollector.open();
        failing.expect(2);
        ReplyCollector.reply(failing.id(), "a");
        // With only one of two replies, await with a timeout throws an IOException, while the
        // false flag makes it return the replies received.
        assertThrows(IOException.class, () -> failing.await(50L));

        ReplyCollector<String> partial = ReplyCollector.open();
        partial.expect(2);
        ReplyCollector.reply(partial.id(), "a");
        assertEquals(Collections.singletonList("a"), partial.await(50L, false));
    }
}
