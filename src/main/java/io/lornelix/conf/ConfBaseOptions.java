/*
 * Declares the base server, node, join, warehouse and S3 settings as static ConfOption constants,
 * each tagged with Documentation metadata giving a category, an optional subcategory, a value type
 * and sometimes a required flag. Most options use the ConfOption constructor directly. Those that
 * need bounds, a hidden or valueless show-config entry, or a dynamic flag go through
 * ConfOptionBuilder instead. Every default is evaluated once during class initialization in
 * textual order. That order matters where a default reads another option or the system temporary
 * directory. The package-private buildTemporaryPath helper reads ROOT_TEMPORARY_PATH at call time
 * to derive child directories.
 */
package io.lornelix.conf;

import java.nio.file.Paths;

public class ConfBaseOptions {

    @Documentation(category = "General", subCategory = "Warehouse", type = String.class, required = true)
    public static final ConfOption WAREHOUSE = new ConfOption("warehouse", "/home/nimbus/warehouse", "Root of Nimbus warehouse", false, false);
    @Documentation(category = "General", subCategory = "Server", type = Integer.class, required = true)
    public static final ConfOption CORES = new ConfOption("cores", 8, "Number of core to use.", false, true);

    @Documentation(category = "General", subCategory = "Server", type = String.class)
    public static final ConfOption CLUSTER_NAME = new ConfOption("cluster.name", "MyCluster", "Name of the cluster which will be used for diagnosis.", true, true);
    /**
     * The LOADERS default is read from CORES once, while this class initializes, so it is whatever
     * CORES reports at that moment (8 with no earlier override). Later changes to CORES do not
     * move this default. CORES must stay declared above this field: static fields initialize top
     * to bottom, and an uninitialized CORES would still be null here.
     */
    @Documentation(category = "General", subCategory = "Server", type = Integer.class, required = true)
    public static final ConfOption LOADERS = new ConfOption("loaders", ConfBaseOptions.CORES.getInt(), "Number of threads used for loading files.");
    @Documentation(category = "General", subCategory = "Server", type = String.class)
    public static final ConfOption NODES_REQUESTED = new ConfOption("nodes.requested", 1, "Number of requested nodes");
    /**
     * Built through the builder only to pass withVisibleInShowConfig(false); its default is an
     * empty string rather than null.
     */
    @Documentation(category = "General", subCategory = "Server", type = String.class)
    public static final ConfOption NODES_PRIMARY = new ConfOption.ConfOptionBuilder("nodes.primary", "", "Primary node to elect for the dynamic mode")
            .withVisibleInShowConfig(false)
            .build();
    @Documentation(category = "General", subCategory = "Server", type = long.class)
    public static final ConfOption NODES_CONNECT_TIMEOUT = new ConfOption("nodes.connect.timeout.seconds", 120,
            "Node connection time out (in seconds) before starting with nodes.connect.min-nodes", true, false);
    @Documentation(category = "General", subCategory = "Server", type = Integer.class)
    public static final ConfOption NODES_CONNECT_MIN_NODES = new ConfOption("nodes.connect.min-nodes", 1, "Minimum number of nodes to start with");
    @Documentation(category = "General", subCategory = "Server", type = Integer.class)
    public static final ConfOption NODES_RESTART_DELAY = new ConfOption("nodes.connect.restart.delay.seconds", 10,
            "When a new node connects to the cluster, delay in seconds before cluster re-initializes itself. 0 to disable automatic reinitialization.",
            true, false);
    /**
     * The builder receives the bounds 0 and 2048 along with the default 8; NODE_QUERIES below gets
     * the same bounds with a default of 32.
     */
    @Documentation(category = "General", subCategory = "Other", type = Integer.class)
    public static final ConfOption CLOUD_WRITERS = new ConfOption.ConfOptionBuilder("cloud.writers", 8, "Number of threads used for writing/deleting files in cloud storage.")
            .withVisibleInShowConfig(false)
            .withMin(0)
            .withMax(2048)
            .build();

    @Documentation(category = "General", subCategory = "Server", type = Integer.class)
    public static final ConfOption NODE_QUERIES = new ConfOption.ConfOptionBuilder("node.queries", 32, "Number of threads used for receiving queries.")
            .withVisibleInShowConfig(false)
            .withMin(0)
            .withMax(2048)
            .build();
    @Documentation(category = "General", subCategory = "Server", type = Integer.class)
    public static final ConfOption NODE_PORT = new ConfOption("node.port", 19999, "Port of the current node server.");
    @Documentation(category = "Security", subCategory = "SSL", type = boolean.class)
    public static final ConfOption NODE_SSL = new ConfOption("node.ssl.enable", false, "Inter-Node SSL keystore enabler");
    /**
     * Both this location and NODE_SSL_PASSWORD default to null rather than an empty string.
     */
    @Documentation(category = "Security", subCategory = "SSL", type = String.class)
    public static final ConfOption NODE_SSL_LOCATION = new ConfOption("node.ssl.keystore.location", null, "Inter-Node SSL keystore location");
    /**
     * Unlike the other builder-made options here, this one stays visible in show config and
     * additionally sets withNoValueInShowConfig(true).
     */
    @Documentation(category = "Security", subCategory = "SSL", type = String.class)
    public static final ConfOption NODE_SSL_PASSWORD = new ConfOption.ConfOptionBuilder("node.ssl.keystore.password", null, "Inter-Node SSL keystore password")
            .withVisibleInShowConfig(true)
            .withNoValueInShowConfig(true)
            .build();
    /**
     * The default is a Path, not a String, built from the java.io.tmpdir system property at class
     * initialization and made absolute; with tmpdir set to /tmp it is /tmp/nimbus. Changing
     * java.io.tmpdir after this class loads leaves the default unchanged.
     */
    @Documentation(category = "General", subCategory = "Server", type = String.class)
    public static final ConfOption ROOT_TEMPORARY_PATH = new ConfOption(
            "server.root-temporary-path",
            Paths.get(System.getProperty("java.io.tmpdir"), "nimbus").toAbsolutePath(),
            "Root directory used for all temporary files."
    );

    @Documentation(category = "General", subCategory = "Memory", type = double.class)
    public static final ConfOption MEMORY_COEF = new ConfOption("memory.coef", 0.85d, "Percentage before the cluster becomes in 'Memory low', leading to unload indexes.");

    @Documentation(category = "Memory", subCategory = "Index", type = Integer.class)
    public static final ConfOption PREFETCH_DAYS = new ConfOption("table.prefetch.lastdays", 2, "Prefetch tables accessed in the last X days", true, true);

    /**
     * The upper bound passed here is Integer.MAX_VALUE, the largest int, so only the lower bound
     * of 0 narrows the range of an int value; JOIN_SIZE below uses the same bounds and is also
     * marked dynamic.
     */
    @Documentation(category = "General", subCategory = "Join", type = Integer.class)
    public static final ConfOption JOIN_TASKS = new ConfOption.ConfOptionBuilder("join.tasks", 10000, "Queue size of rows.").withVisibleInShowConfig(false).withMin(0).withMax(Integer.MAX_VALUE).build();
    @Documentation(category = "General", subCategory = "Join", type = Integer.class)
    public static final ConfOption JOIN_SIZE = new ConfOption.ConfOptionBuilder("join.size", 10000, "Number of rows added before computing join.").withDynamic(true).withVisibleInShowConfig(false).withMin(0).withMax(Integer.MAX_VALUE).build();

    /**
     * The three warehouse S3 strings (endpoint, bucket, key) default to empty strings, not null.
     */
    @Documentation(category = "General", subCategory = "Warehouse", type = String.class)
    public static final ConfOption W_S3_ENDPOINT = new ConfOption("warehouse.s3.endpoint", "", "Sets the endpoint configuration (service endpoint & signing region) to be used for requests.");
    @Documentation(category = "General", subCategory = "Warehouse", type = String.class)
    public static final ConfOption W_S3_BUCKET = new ConfOption("warehouse.s3.bucket", "", "Amazon S3 bucket where files are stored");
    @Documentation(category = "General", subCategory = "Warehouse", type = String.class)
    public static final ConfOption W_S3_KEY = new ConfOption("warehouse.s3.key", "", "Amazon S3 directory where files are stored");
    @Documentation(category = "General", subCategory = "Warehouse", type = boolean.class)
    public static final ConfOption S3_CERT_CHECK = new ConfOption("warehouse.s3.cert.check", true, "Enable validation of server certificates when using the HTTPS protocol.");
    @Documentation(category = "General", subCategory = "Warehouse", type = boolean.class)
    public static final ConfOption S3_COMPATIBLE = new ConfOption("warehouse.s3.compatible", false, "Use Compatible mode for S3 protocol, default is false.");
    
    @Documentation(category = "S3", type = Integer.class)
    public static final ConfOption S3_MAX_CONNECTIONS
            = new ConfOption.ConfOptionBuilder("s3.max.connections", 4096, "Maximum number of connections to use with S3 client.").withVisibleInShowConfig(false).build();
    @Documentation(category = "S3", type = Integer.class)
    public static final ConfOption S3_RETRY = new ConfOption("s3.max.retry", 40, "Number of retries on S3 failure");

    /**
     * 1L * 1024 * 1024 * 1024 is 1073741824 bytes, one GiB. The L suffix makes the product and the
     * default a long, matching the documented long type.
     */
    @Documentation(category = "S3", type = long.class)
    public static final ConfOption S3_MULTI_PART_COPY_THRESHOLD = new ConfOption("s3.multi-part-upload-threshold", 1L * 1024 * 1024 * 1024, "Size (in bytes) before multi-part copy is used (AWS does not support copy for files bigger than 5 GB).", true);
    /**
     * 128L * 1024 * 1024 is 134217728 bytes, so an object of exactly the 1 GiB default threshold
     * spans 8 parts of this size.
     */
    @Documentation(category = "S3", type = long.class)
    // AWS minimum and maximum part size are 5 MiB and 5 GiB respectively, other constraints may apply
    public static final ConfOption S3_MULTI_PART_PART_SIZE = new ConfOption("s3.multi-part-part-size", 128L * 1024 * 1024, "Size (in bytes) of the parts when executing a multi-part copy (AWS allows parts between 5 MiB and 5 GiB).", true);

    @Documentation(category = "S3", type = String.class)
    public static final ConfOption S3_REGION = new ConfOption("s3.region", "eu-west-1", "Configure the region with which the SDK should communicate.", false);
    
    @Documentation(category = "S3", type = boolean.class)
    public static final ConfOption S3_FORCE_RETRY_ON_ANY_ERROR = new ConfOption("s3.force-retry-on-any-error", false, "Bypass default AWS SDK retry condition strategy by always retrying regardless of the error. See the parameter 's3.max.retry' to configure the number of retries allowed before the strategy gives up. Setting this parameter to true may cause an unexpected delay on non-recoverable errors.", false);
    
    /**
     * Documented as String[] while the default is a single comma-separated String holding two
     * property names; the option is dynamic and hidden from show config.
     */
    @Documentation(category = "General", subCategory = "Diagnostic", type = String[].class)
    public static final ConfOption DIAGNOSTIC_CORE_SITE_STRIPPED_PROPERTIES
            = new ConfOption.ConfOptionBuilder("diagnostic.core-site.stripped-properties", "fs.s3a.access.key,fs.s3a.secret.key", "Comma-separated list of properties to hide from core-site.xml when exporting a diagnostic.").withDynamic(true).withVisibleInShowConfig(false).build();

    /**
     * Reads ROOT_TEMPORARY_PATH on every call, so a later override of that option moves every path
     * derived afterwards. With the root at /tmp/nimbus and child "cache" it returns
     * /tmp/nimbus/cache; a relative root is resolved against the working directory by
     * toAbsolutePath.
     */
    static String buildTemporaryPath(String child) {
        return Paths.get(ROOT_TEMPORARY_PATH.getString(), child).toAbsolutePath().toString();
    }
}
