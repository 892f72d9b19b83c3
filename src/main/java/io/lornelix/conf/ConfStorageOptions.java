/*
 * Declares the storage, bucket and Big Index configuration options as shared static ConfOption
 * constants, several of them with setter hooks. The four sizes entered in megabytes (export
 * partition size, both bucket limits and the Big Index limit) are held internally in bytes. The
 * static block converts their defaults once, after all fields exist, and each setter converts a
 * newly set value the same way, so getLong returns bytes. The swap-path and Big Index enable
 * setters first push the new value into another component and only then record it as the override.
 */
package io.lornelix.conf;

import io.lornelix.Swap;
import io.lornelix.server.query.BigIndexQueries;

public class ConfStorageOptions {
    // rows count per bucket page
    @Documentation(category = "Storage", type = Integer.class)
    public static final ConfOption PAGES = new ConfOption.ConfOptionBuilder("bucket.pages.size", 16384,
        "Size of bucket pages (number of lines)")
        .withDynamic(true)
        .withVisibleInShowConfig(false)
        .build();
    @Documentation(category = "Storage", type = boolean.class)
    public static final ConfOption ONE_FILE_PER_COLUMN = new ConfOption("pages.oneFilePerColumn", true, "Warehouse on HDFS with limited threads", false, true);
    @Documentation(category = "Storage", type = Integer.class, required = true)
    public static final ConfOption PARTITIONS = new ConfOption("partitions", ConfBaseOptions.CORES.getInt() * ConfBaseOptions.NODES_REQUESTED.getInt(), "Number of partitions", false, true);
    @Documentation(category = "Storage", type = Integer.class)
    public static final ConfOption DIMENSION_PARTITIONS = new ConfOption("dimension.partitions", 8, "Number of partitions to use for dimension tables.");
    /**
     * The 64 MB default is stored as 67,108,864 bytes once the static block has run.
     */
    @Documentation(category = "Storage", subCategory = "Bucket", type = long.class)
    public static final ConfOption BUCKET_PER_COLUMN_MAX_SIZE_MB =
        new ConfOption.ConfOptionBuilder("storage.bucket.per-column-max-size-mb", (long) 64,
            "Maximum size (in MB) per column for a bucket before stating a split operation. The effective limit is: storage.bucket.per-column-max-size-mb * column-count. (See storage.bucket.total-max-size-mb)")
            .withVisibleInShowConfig(false)
            .withSetter(ConfStorageOptions::overrideBucketPerColumnMaxSizeMb)
            .withDisplayFunction(ConfOption::displayBytesAsMB)
            .build();
    /**
     * The default of 100 * 1024 MB, that is 102,400 MB, is stored as 107,374,182,400 bytes once
     * the static block has run.
     */
    @Documentation(category = "Storage", subCategory = "Bucket", type = long.class)
    public static final ConfOption BUCKET_TOTAL_MAX_SIZE_MB =
        new ConfOption.ConfOptionBuilder("storage.bucket.total-max-size-mb", (long) 100 * 1024,
            "Maximum size (in MB) regardless of the number of columns for a bucket before starting a split operation. (See storage.bucket.per-column-max-size-mb)")
            .withVisibleInShowConfig(false)
            .withSetter(ConfStorageOptions::overrideBucketTotalMaxSizeMb)
            .withDisplayFunction(ConfOption::displayBytesAsMB)
            .build();
    @Documentation(category = "Storage", type = Integer.class)
    public static final ConfOption BUCKET_SPLITS = new ConfOption.ConfOptionBuilder("split.bucket", 50, "Maximum number of buckets in K-Store after a split.").withVisibleInShowConfig(false).build();


    @Documentation(category = "Storage", type = Integer.class)
    public static final ConfOption BUCKET_POOL = new ConfOption.ConfOptionBuilder("bucket.poolsize", 128, "Number of threads to use for read / write when filesystem is slow.").withVisibleInShowConfig(false).build();
    @Documentation(category = "Storage", type = long.class)
    public static final ConfOption EXPORT_PARTITION_SIZE = new ConfOption("export.partition.size.mb", 10L, "Max size in mb for each partition file on export.", ConfStorageOptions::overrideExportPartitionSize, false, ConfOption::displayBytesAsMB);
    @Documentation(category = "Other", type = Integer.class)
    public static final ConfOption COMMIT_INDEX_POOL = new ConfOption.ConfOptionBuilder("commit.index.poolsize", ConfBaseOptions.CORES.getInt(), "Number of threads for committing in-memory index.").withVisibleInShowConfig(false).build();

    /**
     * The default thread count comes from defaultBucketPoolSize and is evaluated once at class
     * load.
     */
    @Documentation(category = "Storage", type = Integer.class)
    public static final ConfOption COMMIT_BUCKET_POOL = new ConfOption.ConfOptionBuilder("commit.bucket.poolsize", defaultBucketPoolSize(),
        "Number of threads for committing bucket index.").withVisibleInShowConfig(false).build();

    /**
     * The setter lambda routes each new value through overrideBigIndexEnable, so BigIndexQueries
     * receives it before the option records it.
     */
    @Documentation(category = "Big Index", type = boolean.class)
    public static final ConfOption BIG_INDEX_ENABLE = new ConfOption("big.index.enable", "false", "Enable Big Index feature", v -> overrideBigIndexEnable(v));
    @Documentation(category = "Big Index", type = String.class)
    public static final ConfOption BIG_INDEX_SWAP_PATH = new ConfOption("big.index.swap.path", ConfBaseOptions.buildTemporaryPath("swap"), "Default location for index data swap", ConfStorageOptions::overrideSwapPath);
    /**
     * The 5000 MB default is stored as 5,242,880,000 bytes by the static block, and
     * overrideBigIndexLimit keeps later values in bytes as well.
     */
    @Documentation(category = "Big Index", type = long.class)
    public static final ConfOption BIG_INDEX_LIMIT = new ConfOption("big.index.limit.mb", 5000, "Memory limit for an index to behave as Big Index", ConfStorageOptions::overrideBigIndexLimit, false, ConfOption::displayBytesAsMB);
    @Documentation(category = "Big Index", type = Integer.class)
    public static final ConfOption BIG_INDEX_MAX_ACTIVE_PARTITIONS = new ConfOption("big.index.max.active.partitions", 2, "Maximum number of active partitions allowed on a Big Index");
    /**
     * This is a dynamic option bounded to the range 0 to Integer.MAX_VALUE by withMin and withMax.
     */
    @Documentation(category = "Big Index", type = Integer.class)
    public static final ConfOption BIG_INDEX_MAX_LINES_PER_BLOCK = new ConfOption.ConfOptionBuilder("big.index.max.lines.per.block", 5000, "Maximum number of lines per block.").withVisibleInShowConfig(false).withMin(0).withMax(Integer.MAX_VALUE).withDynamic(true).build();
    @Documentation(category = "Big Index", type = Integer.class)
    public static final ConfOption BIG_INDEX_MAX_LINES_BETWEEN_INSERT = new ConfOption.ConfOptionBuilder("big.index.max.lines.between.insert", 100_000, "Maximum number of lines between insert.").withVisibleInShowConfig(false).withMin(0).withMax(Integer.MAX_VALUE).withDynamic(true).build();

    /**
     * Returns half the configured cores using integer division, with a floor of one. For example,
     * 8 cores give 4, 3 cores give 1, and 1, 0 or a negative count give 1.
     */
    private static int defaultBucketPoolSize() {
        return (ConfBaseOptions.CORES.getInt() > 1) ? ConfBaseOptions.CORES.getInt() / 2 : 1;
    }

    /**
     * Swap.updatePath runs before the override is stored, so if it throws, the option keeps its
     * previous value.
     */
    private static void overrideSwapPath(String v) {
        Swap.updatePath(v);
        ConfStorageOptions.BIG_INDEX_SWAP_PATH.setOverride(v);
    }

    /**
     * Same order as overrideSwapPath: BigIndexQueries is updated first, and a failure there leaves
     * the option unchanged.
     */
    private static void overrideBigIndexEnable(String v) {
        BigIndexQueries.overrideBigIndexEnable(v);
        ConfStorageOptions.BIG_INDEX_ENABLE.setOverride(v);
    }


    static {
        // Converts the megabyte defaults to bytes; for example, 10 MB export partitions become
        // 10,485,760. The block must stay below the field declarations, because static
        // initializers run in text order and above them these fields would still be null. It runs
        // once, so each default is scaled exactly once, and the setters scale new values
        // themselves.
        ConfStorageOptions.EXPORT_PARTITION_SIZE.setOverride(ConfStorageOptions.EXPORT_PARTITION_SIZE.getLong() * 1024 * 1024);
        ConfStorageOptions.BUCKET_PER_COLUMN_MAX_SIZE_MB.setOverride(ConfStorageOptions.BUCKET_PER_COLUMN_MAX_SIZE_MB.getLong() * 1024 * 1024);
        ConfStorageOptions.BUCKET_TOTAL_MAX_SIZE_MB.setOverride(ConfStorageOptions.BUCKET_TOTAL_MAX_SIZE_MB.getLong() * 1024 * 1024);
        ConfStorageOptions.BIG_INDEX_LIMIT.setOverride(ConfStorageOptions.BIG_INDEX_LIMIT.getLong() * 1024 * 1024);
    }

    private static void overrideExportPartitionSize(String newSize) {

        // Long.parseLong throws NumberFormatException for non-numeric text, leaving the option
        // unchanged. Very large inputs overflow the long multiplication without any error.
        ConfStorageOptions.EXPORT_PARTITION_SIZE.setOverride(Long.parseLong(newSize) * 1024 * 1024);
    }

    private static void overrideBucketPerColumnMaxSizeMb(String newSize) {
        // The input is read as megabytes; for example, 128 is stored as 134,217,728 bytes.
        ConfStorageOptions.BUCKET_PER_COLUMN_MAX_SIZE_MB.setOverride(Long.parseLong(newSize) * 1024 * 1024);
    }

    private static void overrideBucketTotalMaxSizeMb(String newSize) {
        // Applies the same megabyte-to-bytes conversion to the total limit, independently of the
        // per-column limit.
        ConfStorageOptions.BUCKET_TOTAL_MAX_SIZE_MB.setOverride(Long.parseLong(newSize) * 1024 * 1024);
    }

    private static void overrideBigIndexLimit(String newValue) {
        // Computes bytes as the other size setters do, but passes the override on as a decimal
        // string rather than a long.
        long newSize = Long.parseLong(newValue) * 1024 * 1024;
        ConfStorageOptions.BIG_INDEX_LIMIT.setOverride(Long.toString(newSize));
    }

    @Deprecated
    public static void testSetBucketSize(int newSize) {
        // Stores newSize exactly as given, with no 1024 * 1024 scaling, unlike
        // overrideBucketPerColumnMaxSizeMb.
        ConfStorageOptions.BUCKET_PER_COLUMN_MAX_SIZE_MB.setOverride(String.valueOf(newSize));
    }
}
