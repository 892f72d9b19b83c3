package io.lornelix.server;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;

/**
 * Lets a thread wait until a completion test holds; statusUpdated wakes the waiters so they test
 * again.
 */
public class RequestSynchronizer {

    private final BooleanSupplier completion;
    private final Lock lock = new ReentrantLock();
    private final Condition updated = lock.newCondition();

    public RequestSynchronizer(BooleanSupplier completion) {
        this.completion = completion;
    }

    public boolean isCompleted() {
        return completion.getAsBoolean();
    }

    /**
     * Waits at most timeOut ms, less if the status is updated or already complete.
     */
    public void waitForCompletion(long timeOut) throws InterruptedException {
        lock.lock();
        try {
            if (!isCompleted()) {
                updated.await(timeOut, TimeUnit.MILLISECONDS);
            }
        } finally {
            lock.unlock();
        }
    }

    public void statusUpdated() {
        lock.lock();
        try {
            updated.signalAll();
        } finally {
            lock.unlock();
        }
    }
}
