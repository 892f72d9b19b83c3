package io.lornelix.memory;

import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.management.Notification;
import javax.management.NotificationListener;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Frees memory when the heap is low: when the old generation passes its threshold after a
 * collection, the least recently used indexes are unloaded until the heap is back under the
 * threshold, with freeSize bytes more to spare.
 */
public class MemoryListener implements NotificationListener {

    private static final Logger LOGGER = LogManager.getLogger(MemoryListener.class);

    /** Memory to free beyond the threshold, in bytes. */
    long freeSize;

    @Override
    public void handleNotification(Notification notification, Object handback) {
        if (MemoryNotificationInfo.MEMORY_COLLECTION_THRESHOLD_EXCEEDED.equals(notification.getType())) {
            LOGGER.warn("Memory low: unloading indexes.");
            unloadIndexes(getNeededSize());
        }
    }

    /** Collects the garbage, then unloads indexes when the heap is still over the threshold. */
    public void forceUnload() {
        System.gc();
        long needed = getNeededSize();
        if (needed > 0) {
            unloadIndexes(needed);
            System.gc();
        }
    }

    private long getNeededSize() {
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        long max = heap.getMax() > 0 ? heap.getMax() : Runtime.getRuntime().maxMemory();
        long over = heap.getUsed() - Memory.getMaxHeapBeforeMemoryLow(max);
        return over > 0 ? over + freeSize : 0;
    }

    /** Unloads the loaded indexes, least recently used first, until size bytes are freed. */
    long unloadIndexes(long size) {
        List<Table> tables = new ArrayList<>();
        for (Schema schema : Schemas.getAll()) {
            for (VTable vtable : schema.getAllVTables()) {
                for (Table table : vtable.getTables()) {
                    if (table.canUnload()) {
                        tables.add(table);
                    }
                }
            }
        }
        tables.sort(Comparator.comparingLong(Table::getLastAccess));
        long freed = 0;
        for (Table table : tables) {
            if (freed >= size) {
                break;
            }
            freed += table.unload();
        }
        LOGGER.info("Memory freed by unloading indexes: " + FileUtils.byteCountToDisplaySize(freed));
        return freed;
    }
}
