/*
 * Keeps a fixed catalogue of obsolete configuration keys in four groups, each mapping an old key
 * to either the key of its replacement option or a message for the user. The static block fills
 * plain HashMaps and publishes them as unmodifiable views through the accessors. It also collects
 * every old key into one set that isPropertyDeprecated consults. Because replacement keys are read
 * with getKey on option constants, loading this class first initializes the option classes it
 * refers to, including their static blocks.
 */
package io.lornelix.conf;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DeprecatedProperties {

    /**
     * Maps an old key to the key of the option that replaces it. Several old keys can share one
     * target; for example, limit.select and result.max_size both point to RESULT_MAX.
     */
    private static final Map<String, String> RENAMED_PROPERTIES;
    /**
     * Maps an old key to a message telling the user what to use instead.
     */
    private static final Map<String, String> WARNING_PROPERTIES;
    /**
     * Maps an old key to the key of the option that now carries its value.
     */
    private static final Map<String, String> MIGRATED_PROPERTIES;
    /**
     * Maps an old key to a message saying the property no longer exists.
     */
    private static final Map<String, String> REMOVED_PROPERTIES;
    /**
     * Holds the union of the keys of all four maps. It is filled only by the static block and is
     * not changed afterwards.
     */
    private static final Set<String> ALL_DEPRECATED_PROPERTIES = new HashSet<>();

    static {
        // A second put with an existing key would silently replace the first entry, so each old
        // key must appear once per map.
        Map<String, String> renamedProperties = new HashMap<>();
        renamedProperties.put("index.max.memory", ConfLimitOptions.INDEX_MAX_MEM.getKey());
        renamedProperties.put("table.max.memory", ConfLimitOptions.TABLE_MAX_MEM.getKey());
        renamedProperties.put("nodes.yarn.requested", ConfBaseOptions.NODES_REQUESTED.getKey());
        renamedProperties.put("external.timestamp.precision", ConfOtherOptions.TIMESTAMP_PRECISION.getKey());
        renamedProperties.put("limit.select", ConfLimitOptions.RESULT_MAX.getKey());
        renamedProperties.put("pending.timeout", ConfOtherOptions.PENDING_TIMEOUT.getKey());
        renamedProperties.put("timeout", ConfOtherOptions.SELECT_TIMEOUT.getKey());
        renamedProperties.put("analyzer.cache.size", ConfAnalyserOptions.ANALYZER_CACHE_SIZE.getKey());
        renamedProperties.put("jdbc.timeout", ConfJdbcOptions.TIMEOUT.getKey());
        renamedProperties.put("jdbc.query.timeout", ConfJdbcOptions.QUERY_TIMEOUT.getKey());
        renamedProperties.put("jdbc.disconnect.timeout", ConfJdbcOptions.DISCONNECT_TIMEOUT.getKey());
        renamedProperties.put("result.max_size", ConfLimitOptions.RESULT_MAX.getKey());
        renamedProperties.put("index.memory.max_size", ConfLimitOptions.INDEX_MAX_MEM.getKey());
        renamedProperties.put("table.memory.max_size", ConfLimitOptions.TABLE_MAX_MEM.getKey());
        renamedProperties.put("global.result.max_size", ConfLimitOptions.GLOBAL_RESULT_MAX.getKey());
        renamedProperties.put("limited.memory.max_size", ConfLimitOptions.LIMITED_MAX_MEM.getKey());
        renamedProperties.put("join.memory.max_size", ConfLimitOptions.JOIN_MAX_MEM.getKey());
        renamedProperties.put("insert.queue.mem.size", ConfLimitOptions.INSERT_QUEUE_MEM_SIZE.getKey());
        renamedProperties.put("tempo.request.wait", ConfOtherOptions.TEMPO_WAIT_REQUEST.getKey());
        renamedProperties.put("size.bucket", ConfStorageOptions.BUCKET_PER_COLUMN_MAX_SIZE_MB.getKey());
        renamedProperties.put("export.partition.size", ConfStorageOptions.EXPORT_PARTITION_SIZE.getKey());
        renamedProperties.put("cache.master.minExecMs", ConfOtherOptions.CACHE_MIN_EXEC.getKey());
        renamedProperties.put("yarn.memory", ConfYarnOptions.MEMORY.getKey());
        renamedProperties.put("yarn.memory.master", ConfYarnOptions.MEMORY_MASTER.getKey());
        renamedProperties.put("nodes.connect.timeout", ConfBaseOptions.NODES_CONNECT_TIMEOUT.getKey());
        renamedProperties.put("nodes.connect.timeout.ms", ConfBaseOptions.NODES_CONNECT_TIMEOUT.getKey());
        renamedProperties.put("nodes.connect.restart.delay", ConfBaseOptions.NODES_RESTART_DELAY.getKey());
        renamedProperties.put("size.bucket.mb", ConfStorageOptions.BUCKET_PER_COLUMN_MAX_SIZE_MB.getKey());
        renamedProperties.put("yarn.relax.locality", ConfYarnOptions.RELAX_LOCALITY.getKey());
        // The view rejects changes with UnsupportedOperationException, and the backing map is
        // reachable only inside this block.
        RENAMED_PROPERTIES = Collections.unmodifiableMap(renamedProperties);

        Map<String, String> warningProperties = new HashMap<>();
        warningProperties.put("jdbc.drivers", "You should use the file supported_dbs.json in conf directory.");
        WARNING_PROPERTIES = Collections.unmodifiableMap(warningProperties);

        Map<String, String> migratedProperties = new HashMap<>();
        migratedProperties.put("hybrids", ConfQueryOptions.HYBRID_RATIO.getKey());
        migratedProperties.put("pages", ConfStorageOptions.PAGES.getKey());
        MIGRATED_PROPERTIES = Collections.unmodifiableMap(migratedProperties);

        Map<String, String> removedProperties = new HashMap<>();
        removedProperties.put("readers", "This property does not exist anymore , since 2021.3.");
        removedProperties.put("high-availability", "This property does not exist anymore , since 2021.5.");
        removedProperties.put("transaction.pause_insert_commit.ms",
            "This property does not exist anymore , since 2021.5.");
        removedProperties.put("transaction.pause_load_commit.ms",
            "This property does not exist anymore , since 2021.5.");
        removedProperties.put("webui.authenticate", "This property does not exist anymore , since 2021.5.");
        removedProperties.put("warehouse.shared", "This property does not exist anymore , since 2021.5.");
        removedProperties.put("query.print-all-buffer-size", "This property does not exist anymore , since 2021.5.");
        removedProperties.put("enable.timestamp.autocast", "This property does not exist anymore , since 2022.1.");
        removedProperties.put("tempo.sendrow.wait.ms", "This property does not exist anymore , since 2022.1.");
        removedProperties.put("jdbc.synchronize.pause.ms", "This property does not exist anymore , since 2022.1.");
        removedProperties.put("warehouse.protocol", "This property does not exist anymore , since 2022.1.");
        removedProperties.put("nodes", "This property does not exist anymore , since 2022.2.");
        removedProperties.put("query.orderby.max_rows", "This property does not exist anymore , since 2022.2.");
        removedProperties.put("warehouse.s3.https", "This property does not exist anymore, protocol is based on 'warehouse.s3.endpoint' parameter, since 2023.1.");
        removedProperties.put("join.nbThreads", "This property does not exist anymore, join threads count is now correlated to number of cores and number of partitions assigned to a node, since 2023.1.");

        REMOVED_PROPERTIES = Collections.unmodifiableMap(removedProperties);

        // Built from the local maps after wrapping; a key present in more than one map is stored
        // once.
        ALL_DEPRECATED_PROPERTIES.addAll(renamedProperties.keySet());
        ALL_DEPRECATED_PROPERTIES.addAll(warningProperties.keySet());
        ALL_DEPRECATED_PROPERTIES.addAll(migratedProperties.keySet());
        ALL_DEPRECATED_PROPERTIES.addAll(removedProperties.keySet());
    }

    /**
     * Returns a read-only view, and lookups use the exact, case-sensitive old key.
     */
    public static Map<String, String> renamedProperties() {
        return RENAMED_PROPERTIES;
    }

    public static Map<String, String> warningProperties() {
        return WARNING_PROPERTIES;
    }

    public static Map<String, String> migratedProperties() {
        return MIGRATED_PROPERTIES;
    }

    public static Map<String, String> removedProperties() {
        return REMOVED_PROPERTIES;
    }

    /**
     * Returns true when the key is in any of the four groups, without saying which; the accessors
     * tell which group applies. Matching is exact and case-sensitive, and a null key gives false.
     */
    public static boolean isPropertyDeprecated(String key) {
        return ALL_DEPRECATED_PROPERTIES.contains(key);
    }
}
