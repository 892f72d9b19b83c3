/*
 * Checks the singleton TableLock using the test thread plus one writer thread and one reader
 * thread. Read locks are shared, and table names compare regardless of case. A writer waits until
 * every read lock on its table is released, while a write lock on another table is granted
 * meanwhile. A reader then waits for the writer. resetLocks clears any state left by earlier
 * tests.
 */
package io.lornelix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.Schemas.SchemaTable;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TableLockTest {

    @Test
    void aWriterExcludesReadersAndWritersOfTheSameTableOnly() throws Exception {
        TableLock lock = TableLock.getInstance();
        lock.resetLocks();
        SchemaTable t1 = new SchemaTable("s", "t1");
        assertTrue(lock.lockReadOnVTable(null, t1));
        // The upper-case name takes a second read lock on the same table, so two unlocks are
        // needed below before the writer can proceed.
        assertTrue(lock.lockReadOnVTable(null, new SchemaTable("S", "T1")));

        CountDownLatch written = new CountDownLatch(1);
        Thread writer = new Thread(() -> {
            try {
                lock.lockWriteOnVTable(null, t1, false);
                written.countDown();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        writer.start();
        // No countdown within 300 ms shows the writer is blocked by the reads.
        assertFalse(written.await(300, TimeUnit.MILLISECONDS));
        assertTrue(lock.lockWriteOnVTable(null, new SchemaTable("s", "t2"), false));
        lock.unlockReadOnVTable(null, t1);
        assertFalse(written.await(300, TimeUnit.MILLISECONDS));
        // The second release frees t1, so the writer gets its lock.
        lock.unlockReadOnVTable(null, t1);
        assertTrue(written.await(5, TimeUnit.SECONDS));

        CountDownLatch read = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            try {
                lock.lockReadOnVTable(null, t1);
                read.countDown();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        reader.start();
        assertFalse(read.await(300, TimeUnit.MILLISECONDS));
        lock.unlockWriteOnVTable(null, t1);
        assertTrue(read.await(5, TimeUnit.SECONDS));
        // A null table is read-locked without error.
        assertTrue(lock.lockReadOnVTable(null, null));
    }
}
