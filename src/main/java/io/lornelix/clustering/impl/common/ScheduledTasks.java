/*
 * Tracks the futures of the tasks a manager's current state scheduled, so that all of them can be
 * cancelled at once when the state changes.
 */
package io.lornelix.clustering.impl.common;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The tasks that the current state of a manager scheduled, cancelled together when the manager
 * moves to another state.
 */
public class ScheduledTasks {

    private final ScheduledExecutorService executor;
    private final List<ScheduledFuture<?>> futures = new ArrayList<>();

    public ScheduledTasks(ScheduledExecutorService executor) {
        this.executor = executor;
    }

    public synchronized void schedule(Runnable task, long delay, TimeUnit unit) {
        // Pruning completed futures on every schedule keeps the list from growing with each task a
        // long-lived state schedules.
        futures.removeIf(Future::isDone);
        futures.add(executor.schedule(task, delay, unit));
    }

    public synchronized void cancelAll() {
        // cancel(false) does not interrupt a task that has already started. Both methods are
        // synchronized, so a schedule cannot slip in between the cancels and the clear.
        futures.forEach(future -> future.cancel(false));
        futures.clear();
    }

    public void execute(Runnable task) {
        // Not recorded in futures, so cancelAll cannot stop a task submitted this way.
        executor.execute(task);
    }
}
