/*
 * Checks that SelectContext completes two waits for each sub-request, one on finished nodes and
 * one on processed lines. A node the select could not be sent to counts as finished.
 */
package io.lornelix.server.operation.select;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SelectContextTest {

    @Test
    void subRequestEndsWhenEveryNodeFinishedAndEveryLineWasRead() {
        try (SelectContext context = new SelectContext(1)) {
            context.setSubmittedNodes(2);
            // For sub-request 1, one node finished with 3 lines and 3 lines were processed, but
            // one of the 2 nodes is still out.
            context.finishedQuery(1, 3L);
            context.incrementProcessedLines(1, 3L);
            assertFalse(context.finishedQueriesSynchronizer(1).isCompleted());

            // The second node could not be reached: it counts as finished with no line.
            context.failedToSendSelectOperation();
            assertTrue(context.finishedQueriesSynchronizer(1).isCompleted());
            assertTrue(context.processedLinesSynchronizer(1).isCompleted());
            // Another sub-request keeps its own count.
            context.finishedQuery(0, 2L);
            assertTrue(context.finishedQueriesSynchronizer(0).isCompleted());
            assertFalse(context.processedLinesSynchronizer(0).isCompleted());
        }
    }
}
