/*
 * Limits queued inserts: each execute call takes one permit from a semaphore sized by
 * INSERT_QUEUE_NB_ROWS, blocking the caller when all are taken, and runs the task on a fixed pool.
 */
package io.lornelix.server;

import io.lornelix.conf.ConfLimitOptions;
import io.lornelix.conf.ConfOtherOptions;
import io.lornelix.util.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class InsertManager {
    private InsertManager(){

    }

    private static final Semaphore INSERT_SLOTS = new Semaphore(ConfLimitOptions.INSERT_QUEUE_NB_ROWS.getInt(), false);
    private static final ExecutorService INSERT_POOL = Executors.newFixedThreadPool(ConfOtherOptions.INSERT_POOL.getInt(), new NamedThreadFactory("InsertRow"));

    public static void execute(Runnable command) throws InterruptedException {
        INSERT_SLOTS.acquire();
        INSERT_POOL.execute(() -> {
            try {
                command.run();
            } finally {
                // Released in finally so a throwing task still frees its slot.
                INSERT_SLOTS.release();
            }
        });
    }
}
