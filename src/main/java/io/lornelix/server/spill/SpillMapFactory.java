/*
 * Reads the spill options into a Settings snapshot that create uses to build each map's JCS cache.
 * The snapshot is held in a volatile field, built lazily on first use and rebuilt by
 * optionsChange. checkSpillPathIsSupported records whether the disk path works and then rebuilds
 * the snapshot, so spilling stays off while the last check failed.
 */
package io.lornelix.server.spill;

import io.lornelix.conf.ConfSpillOptions;
import io.lornelix.server.spill.jcscache.JCSCompositeCache;
import io.lornelix.server.spill.jcscache.JCSManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Creates the spill maps from the spill options; a change of the options applies to the maps
 * created after it.
 */
public final class SpillMapFactory {

    private static final Logger LOGGER = LogManager.getLogger(SpillMapFactory.class);
    private static final long MB = 1024L * 1024L;

    /**
     * Starts true, so spilling can be enabled before any check has run.
     */
    private static volatile boolean lastCheckedSupported = true;
    private static volatile Settings settings;

    private SpillMapFactory() {
    }

    private static final class Settings {
        final boolean enabled;
        final long memoryBytes;
        final File path;
        final int purgatory;
        final int diskMaxElements;

        Settings() {
            // Spilling needs both the option and a successful last path check.
            enabled = ConfSpillOptions.SPILL_ENABLE.getBoolean() && lastCheckedSupported;
            // The option is in megabytes: 512 gives 536870912 bytes.
            memoryBytes = ConfSpillOptions.SPILL_MEMORY_SIZE.getLong() * MB;
            path = toDirectory(ConfSpillOptions.SPILL_DISK_PATH.getString());
            purgatory = ConfSpillOptions.SPILL_PURGATORY_SIZE.getInt();
            diskMaxElements = ConfSpillOptions.SPILL_DISK_MAX_ELEMENT.getInt();
        }
    }

    private static Settings settings() {
        Settings current = settings;
        // Two threads may both build a snapshot here; the last write is the one kept.
        if (current == null) {
            current = new Settings();
            settings = current;
        }
        return current;
    }

    /**
     * Checks at start that the spill path can take files; spilling is off when it cannot.
     */
    public static void checkSpillPathIsSupported() {
        try {
            checkPathAsSpillPath(ConfSpillOptions.SPILL_DISK_PATH.getString());
            lastCheckedSupported = true;
        } catch (IllegalArgumentException e) {
            LOGGER.error(e.getMessage() + ": spill to disk is disabled");
            lastCheckedSupported = false;
        }
        // Rebuilding the settings makes the new check result apply to maps created after this
        // call.
        optionsChange();
    }

    public static boolean isLastCheckedSupported() {
        return lastCheckedSupported;
    }

    /**
     * Throws IllegalArgumentException unless the path is a local directory where files can be
     * written.
     */
    public static void checkPathAsSpillPath(String path) {
        if (path == null || path.trim().isEmpty()) {
            throw new IllegalArgumentException("Spill path is empty");
        }
        if (path.contains("://") && !path.startsWith("file://")) {
            throw new IllegalArgumentException("Spill path '" + path + "' is not on the local file system");
        }
        File directory = toDirectory(path);
        // Passes when the directory already exists or can be created.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalArgumentException("Spill path '" + path + "' cannot be created");
        }
        try {
            // Creating and deleting a temporary file shows that files can be written there.
            Files.delete(Files.createTempFile(directory.toPath(), "spill-check", ".tmp"));
        } catch (IOException e) {
            throw new IllegalArgumentException("Spill path '" + path + "' is not writable: " + e.getMessage());
        }
    }

    private static File toDirectory(String path) {
        return new File(path.startsWith("file://") ? path.substring("file://".length()) : path);
    }

    public static void optionsChange() {
        settings = new Settings();
    }

    /**
     * A new map; with forbidSpill, or spill disabled, it stays in memory.
     */
    public static <K, V> SpillMap<K, V> create(String name, SpillMap.SizeEvaluator<K, V> sizes, boolean forbidSpill) {
        Settings current = settings();
        // A null path gives a memory-only cache, which JCSManager bounds with Long.MAX_VALUE, so
        // nothing is spooled.
        File path = current.enabled && !forbidSpill ? current.path : null;
        JCSCompositeCache<K, V> cache = JCSManager.createCache(name, current.memoryBytes, path, current.purgatory, current.diskMaxElements);
        return new SpillMap<>(name, cache, sizes);
    }
}
