/*
 * Keeps one process-wide, swappable ColumnsChecker that checks a VTable's columns from its source
 * for a given user. It starts as a delegate to Delegate.checkColumnsFromSource, and
 * resetColumnsChecker restores that default. setColumnsChecker replaces the checker for every
 * later getColumnsChecker caller.
 */
package io.lornelix.server.operation.synchronize.hive;

import io.lornelix.Delegate;
import io.lornelix.VTable;

import java.util.concurrent.atomic.AtomicReference;

public final class CheckColumnsFromSourceFactory {

    private static final ColumnsChecker DEFAULT_COLUMNS_CHECKER = Delegate::checkColumnsFromSource;

    /**
     * The AtomicReference makes a swap visible to other threads without locking.
     */
    private static final AtomicReference<ColumnsChecker> REFERENCE = new AtomicReference<>(DEFAULT_COLUMNS_CHECKER);

    private CheckColumnsFromSourceFactory() {

    }

    public static void resetColumnsChecker() {
        setColumnsChecker(DEFAULT_COLUMNS_CHECKER);
    }

    public static ColumnsChecker getColumnsChecker() {
        return REFERENCE.get();
    }

    public static void setColumnsChecker(ColumnsChecker columnsChecker) {
        REFERENCE.set(columnsChecker);
    }

    @FunctionalInterface
    public interface ColumnsChecker {
        void checkColumnsFromSource(VTable vTable, String user) throws Exception;
    }
}
