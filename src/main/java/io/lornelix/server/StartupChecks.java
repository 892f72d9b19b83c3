/*
 * Startup guards for the server process. They check that the mandatory resource files are on the
 * classpath and that each working directory can be created, written, read back and deleted. They
 * also log invalid configuration properties and reject bad core and bucket-pool settings. Missing
 * files and unusable directories are logged as fatal on the console logger and end the JVM with
 * exit status 1, while checkConfigurationValidity throws IllegalStateException instead. Each check
 * stands on its own, so the caller chooses the order.
 */
package io.lornelix.server;

import io.lornelix.conf.ConfAnalyserOptions;
import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.conf.ConfHistoryOptions;
import io.lornelix.conf.ConfOtherOptions;
import io.lornelix.conf.ConfSpillOptions;
import io.lornelix.conf.ConfStorageOptions;
import io.lornelix.conf.ConfYarnOptions;
import io.lornelix.conf.WarehouseConfiguration;
import io.lornelix.file.IO;
import io.lornelix.monitor.services.NotificationService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StartupChecks {

    private static final Logger CONSOLE_LOGGER = LogManager.getLogger("INDEXIMA_CONSOLE");

    /**
     * Names are looked up relative to the classpath root through the class loader.
     */
    public static final String[] MANDATORY_FILES = {
            "lornelix.conf",
            "hive-site.xml",
            "log4j2.xml",
            "notifications.json",
            "optimize_index.json",
            "supported_dbs.json"
    };

    /*
     * Mandatory files availability
     */

    public static void checkMandatoryFiles() {
        // collect missing mandatory files
        List<String> missingFiles = Arrays.stream(MANDATORY_FILES)
                .filter(StartupChecks::isNotInClassPath)
                .collect(Collectors.toList());
        // Every missing file is listed in a single fatal message before the process exits.
        if (!missingFiles.isEmpty()) {
            // Exit if some files are missing
            CONSOLE_LOGGER.fatal(
                    "Startup is prevented until the following mandatory files are available in classpath: {}",
                    missingFiles);
            System.exit(1);
        }
    }

    /**
     * The stream is opened only to test that the resource exists and is closed by
     * try-with-resources; an IOException on close also counts as missing.
     */
    private static boolean isNotInClassPath(String fileName) {
        try (InputStream inputStream = StartupChecks.class.getClassLoader().getResourceAsStream(fileName)) {
            return null == inputStream;
        } catch (IOException e) {
            // nothing to do
        }
        return true;
    }

    /*
     * Directories availability
     */

    public static void checkWorkingDirectoriesAreUsable() {
        final Collection<String> directories = retrieveWorkingDirectories();
        checkDirectoriesAreUsable(directories);
    }

    /**
     * Duplicate paths may be collected here, because checkDirectoriesAreUsable removes them with
     * distinct.
     */
    private static Collection<String> retrieveWorkingDirectories() {
        final Collection<String> directories = new ArrayList<>();
        // Warehouse
        directories.add(WarehouseConfiguration.getInstance().getDirectory());

        // System
        directories.add(ConfHistoryOptions.HISTORY_DIR.getString());
        directories.add(ConfHistoryOptions.HISTORY_EXPORT.getString(ConfHistoryOptions.HISTORY_DIR));
        // The commons-lang isEmpty treats both null and "" as empty, so an unset Hive log
        // directory is skipped.
        if (!StringUtils.isEmpty(ConfHistoryOptions.HIVE_LOG_DIR.getString())) {
            directories.add(ConfHistoryOptions.HIVE_LOG_DIR.getString());
        }
        directories.add(ConfHistoryOptions.LOG_DIR.getString());

        // Analyzer
        directories.add(ConfAnalyserOptions.ANALYZER_CACHE_DISK_PATH.getString());

        // Spill
        if (ConfSpillOptions.SPILL_ENABLE.getBoolean()) {
            // Spill, disk-backed result output and big-index swap paths are checked only when
            // their feature is enabled.
            directories.add(ConfSpillOptions.SPILL_DISK_PATH.getString());
        }

        // Disk Backed Request Result Output
        if (!ConfOtherOptions.DISK_BACKED_REQUEST_RESULT_OUTPUT_DISABLED.getBoolean()) {
            directories.add(ConfOtherOptions.DISK_BACKED_REQUEST_RESULT_OUTPUT_PATH.getString());
        }

        // Big index
        if (ConfStorageOptions.BIG_INDEX_ENABLE.getBoolean()) {
            directories.add(ConfStorageOptions.BIG_INDEX_SWAP_PATH.getString());
        }
        return directories;
    }

    /**
     * The YARN directory check is separate from checkWorkingDirectoriesAreUsable and runs the same
     * write and read-back test.
     */
    public static void checkGaYarnWorkingDirectoriesAreUsable() {
        final Collection<String> directories = Collections.singletonList(ConfYarnOptions.DIRECTORY.getString());
        checkDirectoriesAreUsable(directories);
    }

    /**
     * Paths shared by several options are tested once, and every unusable directory is reported
     * together before exit.
     */
    private static void checkDirectoriesAreUsable(Collection<String> directories) {
        List<String> nonUsableDirectories = directories.stream()
                .distinct()
                .filter(StartupChecks::isDirectoryNotUsable)
                .collect(Collectors.toList());
        if (!nonUsableDirectories.isEmpty()) {
            CONSOLE_LOGGER.fatal(
                    "Startup is prevented until the following directories are available for reading an writing: {}",
                    nonUsableDirectories);
            System.exit(1);
        }
    }

    private static boolean isDirectoryNotUsable(String directory) {
        // A random reference value and a random eight-character alphanumeric file name give each
        // check its own file and content to compare.
        String reference = UUID.randomUUID().toString();
        String testFileName = String.format("tmp-%s.tmp", RandomStringUtils.random(8, true, true));
        // A separator is added only when it is missing, so "/data" and "/data/" both give
        // "/data/tmp-XXXXXXXX.tmp".
        String testFilePath = directory + (directory.endsWith("/") ? "" : "/") + testFileName;
        try {
            // If the directory can be neither found nor created, it is unusable at once.
            if (!IO.mkdirIfNotExists(directory)) {
                return true;
            }
            // write a reference value, read it back and compare
            try (OutputStream outputStream = IO.getOutputStream(testFilePath, false)) {
                outputStream.write(reference.getBytes(StandardCharsets.UTF_8));
            }
            String readFromFile;
            try (InputStream inputStream = IO.getInputStream(testFilePath)) {
                readFromFile = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
            }
            // The test file is deleted before the comparison; content that does not match the
            // reference marks the directory as unusable.
            IO.delete(testFilePath);
            return !reference.equals(readFromFile);
        } catch (IOException e) {
            // nothing to do
        }
        // Any IOException while creating, writing, reading or deleting counts as not usable.
        return true;
    }

    /*
     * Configuration
     */

    /**
     * Print the invalid Lornelix parameters in console.
     */
    public static void checkConfigurationProperties() {
        // Each invalid property is reported as a console warning, and startup continues.
        NotificationService.computeInvalidProperties(CONSOLE_LOGGER::warn);
    }

    public static void checkConfigurationValidity() {
        final int nbCores = ConfBaseOptions.CORES.getInt();
        // At least one core is required, while a bucket pool of zero is accepted and only negative
        // sizes are rejected.
        if (nbCores <= 0) {
            throw new IllegalStateException("nbCores=" + nbCores + " should be >= 1");
        }
        final int bucketPoolSize = ConfStorageOptions.BUCKET_POOL.getInt();
        if (bucketPoolSize < 0) {
            throw new IllegalStateException("bucketPoolSize=" + bucketPoolSize + " should be >= 0");
        }
    }

}
