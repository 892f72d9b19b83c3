/*
 * Process-wide singleton client. It reports this node's identifier and the number of configured
 * node addresses from the clustering service, and it offers a one-permit semaphore as a
 * mutual-exclusion lock through acquire and release. It also nests a restart exception type and a
 * per-insert context. That context carries request and unique ids, two atomic counters, a value
 * converter and a deferred exception.
 */
package io.lornelix.server;

import io.lornelix.ValueConverter;
import io.lornelix.server.clustering.ClusteringService;

import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class Client {

    /**
     * Holder idiom: INSTANCE is built on the first get() call, and JVM class initialization makes
     * that creation thread-safe without explicit locking.
     */
    private static class ClientHolder {
        private static final Client INSTANCE = new Client();
    }

    public int getNodeIdentifier() {
        return ClusteringService.instance().nodeConfiguration().nodeId();
    }

    public int getNodeCount() {
        return ClusteringService.instance().nodeConfiguration().nodeAddresses().size();
    }

    public static Client get() {
        return ClientHolder.INSTANCE;
    }

    public static class ClientRestartException extends IOException {
        public ClientRestartException() {
        }

        public ClientRestartException(String message) {
            super(message);
        }

        public ClientRestartException(String message, Throwable cause) {
            super(message, cause);
        }

        public ClientRestartException(Throwable cause) {
            super(cause);
        }
    }

    public static class LineInsertContext {
        /**
         * Separate from lineCount; incrementCount and getCount touch only this counter.
         */
        private final AtomicInteger counter = new AtomicInteger(0);
        private Exception exception;
        private final Consumer<Exception> error;
        private final AtomicInteger lineCount = new AtomicInteger();
        private final ValueConverter vc;
        private int requestId;
        private int uniqueId;

        /**
         * The caller's noCheck flag becomes the converter's second argument, while the first is
         * always false.
         */
        public LineInsertContext(boolean noCheck, Consumer<Exception> error) {
            vc = new ValueConverter(false, noCheck);
            this.error = error;
        }

        public int getRequestId() {
            return requestId;
        }

        public void setRequestId(int requestId) {
            this.requestId = requestId;
        }

        public int getUniqueId() {
            return uniqueId;
        }

        public void setUniqueId(int uniqueId) {
            this.uniqueId = uniqueId;
        }

        public int incrementCount() {
            return counter.incrementAndGet();
        }

        public int incrementCount(int delta) {
            return counter.addAndGet(delta);
        }

        public int getCount() {
            return counter.get();
        }

        /**
         * IOExceptions, or any exception when no callback was given, are stored for
         * checkException; other exceptions go straight to the callback and are not stored. A later
         * stored exception replaces an earlier one.
         */
        public void setException(Exception exc) {
            if (exc instanceof IOException || error == null) {
                this.exception = exc;
            } else {
                error.accept(exc);
            }
        }

        public Throwable getException() {
            return exception;
        }

        public AtomicInteger getLineCount() {
            return lineCount;
        }

        public ValueConverter getConverter() {
            return vc;
        }

        /**
         * Only a stored IOException is rethrown; a non-IO exception stored because error was null
         * is visible only through getException.
         */
        public void checkException() throws IOException {
            if (exception != null && exception instanceof IOException) {
                throw (IOException) exception;
            }
        }
    }

    /**
     * One permit, so at most one holder at a time; a Semaphore has no owner, so another thread may
     * release it.
     */
    private final Semaphore lock = new Semaphore(1);

    /**
     * Waits even if the thread is interrupted, keeping the interrupt status set.
     */
    public void acquire() {
        lock.acquireUninterruptibly();
    }

    /**
     * Must pair with exactly one acquire, because each release adds a permit whether or not one
     * was taken.
     */
    public void release() {
        lock.release();
    }
}
