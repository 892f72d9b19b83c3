/*
 * Checks the two waits of LoadOperationContext. One completes once the submitted loads have ended,
 * with or without error. The other completes once each node has executed its submitted inserts or
 * is in error. A fatal error completes both at once.
 */
package io.lornelix.server.operation.load;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.KillQueryManager;
import io.lornelix.server.operation.common.FatalError;

import java.util.Map;

import org.junit.jupiter.api.Test;

class LoadOperationContextTest {

    @Test
    void insertsAreWaitedForOnEveryNodeOnceAllLoadsEnded() {
        LoadOperationContext context = new LoadOperationContext();
        // Two loads, with 10 inserts submitted to node 0 and 5 to node 1.
        context.setSubmittedLoads(2);
        context.addNodeSubmittedInserts(Map.of(0, 10L, 1, 5L));
        // A summary may come before the end of the other load.
        context.addNodeExecutedInserts(0, 10L);
        assertFalse(context.loadFinishedSynchronizer().isCompleted());

        // Counting this load in error completes the load wait, while the insert wait still needs
        // node 1.
        context.addLoadInError();
        assertTrue(context.loadFinishedSynchronizer().isCompleted());
        assertFalse(context.executedInsertsSynchronizer().isCompleted());

        // Node 1 reports 4 of its 5 inserts, which is not enough to end the wait.
        context.addNodeExecutedInserts(1, 4L);
        assertFalse(context.executedInsertsSynchronizer().isCompleted());
        // A node in error no longer holds the wait.
        context.addNodeInsertExecutionInError(1);
        assertTrue(context.executedInsertsSynchronizer().isCompleted());
    }

    @Test
    void fatalErrorEndsBothWaits() {
        LoadOperationContext context = new LoadOperationContext();
        context.setSubmittedLoads(3);
        // Three loads are submitted and none has ended, yet the fatal error alone completes both
        // waits.
        context.setFatalError(new FatalError(KillQueryManager.KillReason.TOO_MANY_LOAD_ERROR, "too many errors"));
        assertTrue(context.loadFinishedSynchronizer().isCompleted());
        assertTrue(context.executedInsertsSynchronizer().isCompleted());
    }
}
