package io.lornelix.server.operation.synchronize.hive;

import io.lornelix.server.load.LoadContext;

import java.util.Map;
import java.util.Set;

/**
 * The partitions of a Hive table (spec to locations) and how to read their files.
 */
class HiveSynchronizationParameters {

    private final Map<String, Set<String>> partitions;
    private final String separator;
    private final LoadContext.Format format;

    /**
     * For formats without separator (ORC, PARQUET).
     */
    HiveSynchronizationParameters(Map<String, Set<String>> partitions, LoadContext.Format format) {
        this(partitions, null, format);
    }

    HiveSynchronizationParameters(Map<String, Set<String>> partitions, String separator, LoadContext.Format format) {
        this.partitions = partitions;
        this.separator = separator;
        this.format = format;
    }

    Map<String, Set<String>> partitions() {
        return partitions;
    }

    String separator() {
        return separator;
    }

    LoadContext.Format format() {
        return format;
    }
}
