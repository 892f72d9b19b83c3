/*
 * Runs submitted tasks on one named daemon-less pool thread, one at a time in submission order.
 */
package io.lornelix.server;

import io.lornelix.util.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MasterThreadPool {

    private static final ExecutorService EXECUTOR_SERVICE = Executors.newFixedThreadPool(1, new NamedThreadFactory("MasterServer"));

    public static void executeAsync(Runnable runnable) {
        EXECUTOR_SERVICE.execute(runnable);
    }
}
