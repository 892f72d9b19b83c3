package io.lornelix;

import io.lornelix.Schemas.SchemaTable;
import io.lornelix.server.Request;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Locks on tables held by requests: many readers or one writer per table. The owner is the
 * request, not the thread, so a request may release from another thread than the one that
 * acquired.
 */
public class TableLock {

    private static final Logger LOGGER = LogManager.getLogger(TableLock.class);
    private static final TableLock INSTANCE = new TableLock();
    private static final long WAIT_MS = 500L;

    private static class Entry {
        private boolean written;
        private Request writer;
        private boolean drop;
        private int readers;
    }

    private final Map<SchemaTable, Entry> locks = new HashMap<>();

    public static TableLock getInstance() {
        return INSTANCE;
    }

    private TableLock() {
    }

    private Entry entry(SchemaTable schemaTable) {
        return locks.computeIfAbsent(schemaTable, k -> new Entry());
    }

    private static boolean isKilled(Request request) {
        return request != null && request.getInfos() != null && request.getInfos().isKilled();
    }

    /**
     * Waits until neither a writer nor a reader holds the table.
     *
     * @return false when the request is killed while waiting.
     */
    public synchronized boolean lockWriteOnVTable(Request request, SchemaTable schemaTable, boolean isDrop) throws InterruptedException {
        if (schemaTable == null) {
            return true;
        }
        Entry e = entry(schemaTable);
        while (e.written || e.readers > 0) {
            if (isKilled(request)) {
                return false;
            }
            wait(WAIT_MS);
            e = entry(schemaTable);
        }
        e.written = true;
        e.writer = request;
        e.drop = isDrop;
        return true;
    }

    /**
     * Releases the write lock; after a drop the table lock is forgotten.
     */
    public synchronized void unlockWriteOnVTable(Request request, SchemaTable schemaTable) {
        if (schemaTable == null) {
            return;
        }
        Entry e = locks.get(schemaTable);
        if (e == null || !e.written) {
            return;
        }
        if (e.writer != request) {
            LOGGER.warn("Write lock on " + schemaTable + " released by another request than its owner");
        }
        e.written = false;
        e.writer = null;
        if (e.drop || e.readers == 0) {
            locks.remove(schemaTable);
        }
        notifyAll();
    }

    /**
     * Waits until no writer holds the table.
     *
     * @return false when the request is killed while waiting.
     */
    public synchronized boolean lockReadOnVTable(Request request, SchemaTable schemaTable) throws InterruptedException {
        if (schemaTable == null) {
            return true;
        }
        Entry e = entry(schemaTable);
        while (e.written) {
            if (isKilled(request)) {
                return false;
            }
            wait(WAIT_MS);
            e = entry(schemaTable);
        }
        e.readers++;
        return true;
    }

    public synchronized void unlockReadOnVTable(Request request, SchemaTable schemaTable) {
        if (schemaTable == null) {
            return;
        }
        Entry e = locks.get(schemaTable);
        if (e == null || e.readers == 0) {
            return;
        }
        e.readers--;
        if (e.readers == 0 && !e.written) {
            locks.remove(schemaTable);
        }
        notifyAll();
    }

    /**
     * Forgets every lock, as when the cluster starts again.
     */
    public synchronized void resetLocks() {
        locks.clear();
        notifyAll();
    }
}
