package io.lornelix.server.events;

import io.lornelix.util.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Adds the events to the history of their journal on one background thread, in the order they
 * came, so the callers never wait for a history flush.
 */
class AsyncHistory {

    private static final Logger LOGGER = LogManager.getLogger(AsyncHistory.class);
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(new NamedThreadFactory("AsyncHistory"));

    private final Object lock = new Object();
    private int pending;

    <T extends JournalEvent> void addToHistory(JournalList<T> journal, T event) {
        synchronized (lock) {
            pending++;
        }
        WRITER.execute(() -> {
            try {
                journal.addHistory(event);
            } catch (RuntimeException e) {
                LOGGER.error("Unable to add an event to the history", e);
            } finally {
                synchronized (lock) {
                    pending--;
                    lock.notifyAll();
                }
            }
        });
    }

    /**
     * Waits until every event submitted is in the history, at most maxWaitTimeNano.
     */
    void waitForSubmittedTaskCompleted(long maxWaitTimeNano) throws InterruptedException {
        long end = System.nanoTime() + maxWaitTimeNano;
        synchronized (lock) {
            while (pending > 0) {
                long left = end - System.nanoTime();
                if (left <= 0) {
                    return;
                }
                TimeUnit.NANOSECONDS.timedWait(lock, left);
            }
        }
    }
}
