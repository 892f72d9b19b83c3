package io.lornelix.util;

/** Counts the tasks submitted and not yet ended, and lets a thread wait until none is left. */
public class TaskCompletionLatch {

    private int pending;

    public synchronized void incrementPendingTask() {
        pending++;
    }

    public synchronized void decrementPendingTask() {
        pending--;
        if (pending <= 0) {
            notifyAll();
        }
    }

    /**
     * Waits at most timeoutMs for every pending task to end.
     *
     * @return true when no task is pending
     */
    public synchronized boolean awaitAllCompleted(long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (pending > 0) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return pending <= 0;
            }
        }
        return true;
    }
}
