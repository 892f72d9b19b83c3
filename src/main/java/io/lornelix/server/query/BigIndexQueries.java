package io.lornelix.server.query;

import io.lornelix.conf.ConfStorageOptions;

/**
 * Whether queries may run on big indexes, those swapped out of memory.
 */
public final class BigIndexQueries {

    public static volatile boolean BIG_INDEX_ENABLE = ConfStorageOptions.BIG_INDEX_ENABLE.getBoolean();

    private BigIndexQueries() {
    }

    public static void overrideBigIndexEnable(String value) {
        BIG_INDEX_ENABLE = Boolean.parseBoolean(value);
    }
}
