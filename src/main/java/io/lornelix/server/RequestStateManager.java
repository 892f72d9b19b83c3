package io.lornelix.server;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Handles the request running state: this state is {@code true} until
 * {@link #noMoreRunning()} is called.
 */
class RequestStateManager {
    
    private final AtomicBoolean running = new AtomicBoolean(true);
    
    /**
     * Set the state to {@code false}.
     */
    synchronized void noMoreRunning() {
        this.running.set(false);
    }
    
    /**
     * Run the given operation when the state is still true.
     * The operation is run atomically, i.e. holding the same lock
     * as the {@link #noMoreRunning()} method.
     * 
     * @param runnable the operation to run
     * @throws Exception if the operation fails
     */
    synchronized void doIfRunning(RequestRunnable runnable) throws Exception {
        // Both methods lock this, so once noMoreRunning returns no operation starts, and it waits
        // for any operation already running.
        if(this.running.get()) runnable.run();
    }

}
