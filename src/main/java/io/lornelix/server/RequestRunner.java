/*
 * Runs requests on a fixed pool and counts those in flight. submit rejects requests that cannot
 * start, then registers one, counts it in RUNNING and either runs it inline, when called from a
 * runner thread, or hands it to the pool and waits as the timeout asks. run installs a child
 * RequestContext and the Hive session, applies the pending timeout, performs the request, and in
 * its finally frees it, resets the thread and calls done, which lowers RUNNING and wakes
 * awaitAllRequestCompleted.
 */
package io.lornelix.server;

import io.lornelix.conf.ConfOtherOptions;
import io.lornelix.conf.ConfQueryOptions;
import io.lornelix.hive.IRequest;
import io.lornelix.tree.SQL;
import io.lornelix.util.NamedThreadFactory;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs the requests of the master: the licence check first, then the request on the pool of
 * QUERIES threads, where it waits as pending while all threads are busy.
 */
public final class RequestRunner {

    private static final Logger LOGGER = LogManager.getLogger(RequestRunner.class);

    /**
     * At least one thread: a QUERIES value of 0 or less still gives a pool of 1.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(Math.max(1, ConfQueryOptions.QUERIES.getInt()),
                                                                             new NamedThreadFactory("RequestRunner"));
    /**
     * done lowers and signals this under RUNNING_LOCK, the same monitor the waiter checks it
     * under, so a decrement cannot slip between the check and the wait.
     */
    private static final AtomicInteger RUNNING = new AtomicInteger();
    private static final Object RUNNING_LOCK = new Object();
    /**
     * True on a thread that runs a request; a request started from there runs on that thread, so
     * requests waiting on their own hidden requests cannot fill the pool.
     */
    private static final ThreadLocal<Boolean> IN_RUNNER = ThreadLocal.withInitial(() -> Boolean.FALSE);
    /**
     * Volatile so a disable on one thread is seen by the next submit on any thread; while false
     * only WAIT_INIT requests are accepted.
     */
    private static volatile boolean enabled = true;

    private RequestRunner() {
    }

    public static void disable() {
        enabled = false;
    }

    public static void enable() {
        enabled = true;
    }

    /**
     * Returns true once no submitted request is left, false when the time runs out first.
     */
    public static boolean awaitAllRequestCompleted(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (RUNNING_LOCK) {
            // A loop, since wait can return early or on a notify while other requests still run;
            // the time left is recomputed each turn, e.g. 10000 ms asked with 4000 gone waits
            // 6000.
            while (RUNNING.get() > 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                RUNNING_LOCK.wait(left);
            }
        }
        return true;
    }

    /**
     * Runs the request. With a timeout of 0 it waits for the end, a positive one waits at most
     * that many seconds, a negative one returns at once. Returns 0 when the request has no error.
     */
    public static int submit(Master master, IRequest irequest, SessionState sessionState, long timeoutInSecond) {
        Request request = (Request) irequest;
        // These early returns come before allocRequest and the RUNNING increment, so such requests
        // are neither registered nor counted.
        if (request.hasError() || request.getSql() == null) {
            return request.getErrorCode();
        }
        if (!enabled && request.getSql().getOperation() != SQL.Operation.WAIT_INIT) {
            request.setError("Cluster is re-initializing, please wait a few seconds...");
            return request.getErrorCode();
        }
        if (!master.checkLicense(request)) {
            return request.getErrorCode();
        }

        // Read on the caller's thread because a pool thread has its own thread-local context; run
        // makes this the parent of the request's context.
        RequestContext parentContext = RequestContexts.getRequestContext();
        master.allocRequest(request);
        request.startTime();
        final long queuedAt = System.currentTimeMillis();
        RUNNING.incrementAndGet();
        // On a runner thread the request runs inline, with no session argument and no timeout, and
        // its error code is returned directly.
        if (IN_RUNNER.get()) {
            return run(master, request, null, parentContext, queuedAt);
        }
        Future<Integer> future;
        try {
            future = POOL.submit(() -> run(master, request, sessionState, parentContext, queuedAt));
        } catch (RuntimeException e) {
            // If the pool refuses the task, the count and registration made above are undone,
            // since run will never reach its finally.
            done();
            master.freeRequest(request);
            request.setError("Unable to run the request: " + e.getMessage());
            return request.getErrorCode();
        }
        request.setRequestRunnerFuture(future);
        if (timeoutInSecond < 0) {
            // The request keeps running on the pool; the caller gets 0 without learning the
            // outcome.
            return 0;
        }
        try {
            if (timeoutInSecond == 0) {
                future.get();
            } else {
                future.get(timeoutInSecond, TimeUnit.SECONDS);
            }
        } catch (TimeoutException e) {
            // Only the error is set here; the future is left running.
            request.setError("Request timeout after " + timeoutInSecond + " s");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            request.cancel(false);
        } catch (CancellationException | ExecutionException e) {
            request.setError(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        }
        return request.getErrorCode();
    }

    private static int run(Master master, Request request, SessionState sessionState, RequestContext parentContext, long queuedAt) {
        // Whether this thread was already running a request, so the finally block restores the
        // outer state instead of clearing it.
        boolean nested = IN_RUNNER.get();
        IN_RUNNER.set(Boolean.TRUE);
        RequestContexts.setRequestContext(new RequestContext(parentContext));
        if (sessionState != null) {
            SessionState.setCurrentSessionState(sessionState);
        }
        try {
            request.getInfos().updatePendingQueueEndTime();
            long pendingTimeout = ConfOtherOptions.PENDING_TIMEOUT.getLong();
            // Time queued since submit: with a limit of 5000 ms, a request that waited 6000 ms
            // fails without being performed; a limit of 0 or less turns the check off.
            if (pendingTimeout > 0 && System.currentTimeMillis() - queuedAt > pendingTimeout) {
                request.getInfos().stopPendingStatus();
                request.setError("Pending timeout > " + pendingTimeout + " ms");
            } else if (request.isKilled() || request.isCancelled()) {
                request.getInfos().stopPendingStatus();
            } else {
                master.performRequest(request);
            }
            request.close();
            return request.getErrorCode();
        } catch (RuntimeException e) {
            LOGGER.error("Request " + request.getId() + " failed", e);
            request.setError(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            request.close();
            return request.getErrorCode();
        } finally {
            try {
                master.freeRequest(request);
            } finally {
                if (sessionState != null) {
                    SessionState.detachSession();
                }
                if (nested) {
                    RequestContexts.setRequestContext(parentContext);
                } else {
                    // On the outermost run the thread-locals are removed, so the next task on this
                    // pool thread starts with a fresh context and IN_RUNNER false.
                    IN_RUNNER.remove();
                    RequestContexts.clear();
                }
                // Last, so a waiter in awaitAllRequestCompleted wakes only after the request is
                // freed and the thread is reset.
                done();
            }
        }
    }

    private static void done() {
        synchronized (RUNNING_LOCK) {
            RUNNING.decrementAndGet();
            RUNNING_LOCK.notifyAll();
        }
    }
}
