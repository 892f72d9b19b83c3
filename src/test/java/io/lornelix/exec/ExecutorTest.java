/*
 * Checks UserExecutor: work for several cores is submitted to a thread pool and waited on, an
 * error thrown by one core is kept, and a killed executor skips its work.
 */
package io.lornelix.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.lornelix.KillQueryManager;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ExecutorTest {

    @Test
    void waitReturnsWhenEveryCoreEndedAndKeepsTheFirstError() {
        ExecutorService pool = Executors.newFixedThreadPool(3);
        AtomicInteger done = new AtomicInteger();
        UserExecutor exe = new UserExecutor() {
            @Override
            public void userExecute(int iCore) throws IOException {
                Executor.pause(20);
                done.incrementAndGet();
                if (iCore == 1) {
                    throw new IOException("core 1 failed");
                }
            }
        };
        // Four cores run on a three-thread pool, and waitExecute returns only after all four have
        // run, including the one that threw.
        exe.submit(pool, 4).waitExecute();
        assertEquals(4, done.get());
        // The failing core's message is kept as the executor's error.
        assertEquals("core 1 failed", exe.getError());
        pool.shutdown();
    }

    @Test
    void aKilledExecutorSkipsItsWork() {
        AtomicInteger done = new AtomicInteger();
        UserExecutor exe = new UserExecutor() {
            @Override
            public void userExecute(int iCore) {
                done.incrementAndGet();
            }
        };
        exe.kill(new KillQueryManager.KillContext(1, KillQueryManager.KillReason.USER, "stop"));
        // Running a task for a killed executor does not call userExecute.
        new TaskExecutor(exe, 0).run();
        assertEquals(0, done.get());
    }
}
