package io.lornelix.memory;

import io.lornelix.Index;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.conf.ConfLimitOptions;
import io.lornelix.conf.ConfOption;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Watches the memory of the indexes of a table while they are loaded with data, against the
 * limits of an index (index.memory.max_size.mb), of the table (table.memory.max_size.mb) and of
 * a limited table (limited.memory.max_size.mb).
 */
public class IndexWatcher {

    /** Result of a size check: OK, or the limit reached. */
    public enum Status {
        OK, INDEX_TOO_BIG, TABLE_TOO_BIG, LIMITED_TOO_BIG
    }

    private final VTable owner;
    private final Map<String, TableWatcher> watchers = new ConcurrentHashMap<>();

    public IndexWatcher(VTable owner) {
        this.owner = owner;
    }

    /** Starts the watch again from the indexes as they are now. */
    public void load() {
        watchers.clear();
    }

    public void drop(Table table) {
        watchers.remove(table.getName());
    }

    public boolean shouldCheckLimit() {
        return !owner.isView() && (ConfLimitOptions.INDEX_MAX_MEM.getLong() > 0
                || ConfLimitOptions.TABLE_MAX_MEM.getLong() > 0
                || (owner.isLimited() && ConfLimitOptions.LIMITED_MAX_MEM.getLong() > 0));
    }

    public TableWatcher getWatcher(Table table) {
        return watchers.computeIfAbsent(table.getName(), name -> new TableWatcher(table));
    }

    private static ConfOption getOption(Status status) {
        switch (status) {
            case INDEX_TOO_BIG:
                return ConfLimitOptions.INDEX_MAX_MEM;
            case TABLE_TOO_BIG:
                return ConfLimitOptions.TABLE_MAX_MEM;
            case LIMITED_TOO_BIG:
                return ConfLimitOptions.LIMITED_MAX_MEM;
            default:
                return null;
        }
    }

    /** The limit, in bytes, that status tells is reached (0 for OK). */
    public static long getLimit(Status status) {
        ConfOption option = getOption(status);
        return option == null ? 0 : option.getLong();
    }

    /** The name of the setting of the limit that status tells is reached ("" for OK). */
    public static String getLimitConfiguration(Status status) {
        ConfOption option = getOption(status);
        return option == null ? "" : option.getKey();
    }

    /** The watch of one index (Table) of the table. */
    public class TableWatcher {

        private final Table table;
        private volatile long limitReached;

        TableWatcher(Table table) {
            this.table = table;
        }

        /** The size that went past a limit at the last check. */
        public long getLimitReached() {
            return limitReached;
        }

        /** Checks the limits with size as the memory of the partition index. */
        public Status updateSize(Index index, long size) {
            long tableSize = 0;
            Index[] partitions = table.getIndexes();
            if (partitions != null) {
                for (Index partition : partitions) {
                    tableSize += partition == index ? size : partition.getMemorySize(false);
                }
            }
            long indexLimit = ConfLimitOptions.INDEX_MAX_MEM.getLong();
            if (indexLimit > 0 && tableSize > indexLimit) {
                limitReached = tableSize;
                return Status.INDEX_TOO_BIG;
            }
            long ownerSize = tableSize;
            for (Table other : owner.getTables()) {
                if (other != table) {
                    ownerSize += other.getMemorySize(false);
                }
            }
            long tableLimit = ConfLimitOptions.TABLE_MAX_MEM.getLong();
            if (tableLimit > 0 && ownerSize > tableLimit) {
                limitReached = ownerSize;
                return Status.TABLE_TOO_BIG;
            }
            long limitedLimit = ConfLimitOptions.LIMITED_MAX_MEM.getLong();
            if (owner.isLimited() && limitedLimit > 0 && ownerSize > limitedLimit) {
                limitReached = ownerSize;
                return Status.LIMITED_TOO_BIG;
            }
            limitReached = 0;
            return Status.OK;
        }
    }
}
