package io.lornelix.conf;

import io.lornelix.conf.ConfOption.ConfOptionBuilder;

/**
 * Contain all the configuration options for the new network stack.
 */
public class ConfNetworkOptions {

    /**
     * String defining the transport layer to be used. Allowed values are NIO or EPOLL.
     */
    @Documentation(category = "Network", subCategory = "Common", type = String.class, possibleValues = {"NIO", "EPOLL"})
    public static final ConfOption TRANSPORT = new ConfOptionBuilder("network.transport", "NIO", "" +
            "The transport implementation to use (NIO: based on java nio (cross-platform), " +
            "EPOLL: base on native linux epoll sys call)." +
            "")
            .withVisibleInShowConfig(false)
            .build();

    /**
     * Maximum length of a serialized network message. If the length of the frame is greater than this value, the channel will be in error.
     */
    @Documentation(category = "Network", subCategory = "Common", type = Integer.class)
    public static final ConfOption MAX_FRAME_LENGTH = new ConfOptionBuilder("network.max-frame-length", 8 * 1024 * 1024, "" +
            "The maximum length of a serialized network message. " +
            "If the length of the frame is greater than this value, the channel will be in error." +
            "")
            .withVisibleInShowConfig(false)
            .withMin(0)
            .withMax(Integer.MAX_VALUE)
            .build();

    /**
     * Define the state of the new network stack on startup.
     */
    @Documentation(category = "Network", subCategory = "Server", type = boolean.class)
    public static final ConfOption ENABLE = new ConfOptionBuilder("network.enable", true, "" +
            "Define if the new network stack should be started on startup." +
            "")
            .withVisibleInShowConfig(false)
            .build();

    /**
     * TCP connection option: enable/disable Nagle's algorithm.
     */
    @Documentation(category = "Network", subCategory = "Client", type = boolean.class)
    public static final ConfOption TCP_NODELAY = new ConfOptionBuilder("network.tcp-nodelay", true, ""
            + "Disable / enable Nagle's algorithm." + "")
            .withVisibleInShowConfig(false)
            .build();

    /**
     * TCP connection option: enable/disable keep alive.
     */
    @Documentation(category = "Network", subCategory = "Client", type = boolean.class)
    public static final ConfOption SO_KEEPALIVE = new ConfOptionBuilder("network.so-keepalive", true, ""
            + "Enable / disable socket keep alive." + "")
            .withVisibleInShowConfig(false)
            .build();

    /**
     * Timeout in millisecond for opening a connection.
     */
    @Documentation(category = "Network", subCategory = "Client", type = Integer.class)
    public static final ConfOption CONNECTION_TIMEOUT_MILLIS = new ConfOptionBuilder("network.connection-timeout-ms", 60 * 1000, "" +
            "Maximum time allowed (in ms) for opening a connection to another node." +
            "")
            .withVisibleInShowConfig(false)
            .withMin(0)
            .withMax(Integer.MAX_VALUE)
            .build();

    /**
     * Delay in seconds before the first ping is sent.
     */
    @Documentation(category = "Network", subCategory = "Ping", type = long.class)
    public static final ConfOption FIRST_PING_DELAY_SEC = new ConfOptionBuilder("network.first-ping-delay-sec", 5L, "" +
            "Delay (in seconds) before the first ping is sent." +
            "")
            .withDynamic(true)
            .withVisibleInShowConfig(false)
            .withMin(0L)
            .build();

    /**
     * Interval in seconds between two pings.
     */
    @Documentation(category = "Network", subCategory = "Ping", type = long.class)
    public static final ConfOption PING_INTERVAL_SEC = new ConfOptionBuilder("network.ping-interval-sec", 10L, "" +
            "Interval (in seconds) between two pings." +
            "")
            .withDynamic(true)
            .withVisibleInShowConfig(false)
            .withMin(0L)
            .build();

    /**
     * Timeout in seconds without response for a ping.
     */
    @Documentation(category = "Network", subCategory = "Ping", type = long.class)
    public static final ConfOption PING_TIMEOUT_SEC = new ConfOptionBuilder("network.ping-timeout-sec", 60 * 5L, "" +
            "Required time (in seconds) without response for a ping to timeout." +
            "")
            .withDynamic(true)
            .withVisibleInShowConfig(false)
            .withMin(0L)
            .build();

    /**
     * Stream read timeout in millisecond for InputStreams.
     */
    @Documentation(category = "Network", subCategory = "Stream", type = long.class)
    public static final ConfOption INPUT_STREAM_TIMEOUT_MS = new ConfOptionBuilder("network.input-stream-timeout-ms", 10 * 60 * 1000L, "" +
            "Maximum time (in ms) an input-stream can wait (block) for data." +
            "")
            .withDynamic(true)
            .withVisibleInShowConfig(false)
            .withMin(0L)
            .build();

    /**
     * Size (in bytes) of an output-stream's buffer.
     */
    @Documentation(category = "Network", subCategory = "Stream", type = Integer.class)
    public static final ConfOption OUTPUT_STREAM_BUFFER_SIZE = new ConfOptionBuilder("network.output-stream-buffer-size", 8192, "" +
            "Size (in bytes) of the output buffer when stream data to another node." +
            "")
            .withDynamic(true)
            .withVisibleInShowConfig(false)
            .withMin(0)
            .withMax(Integer.MAX_VALUE)
            .build();

    /**
     * Write timeout in millisecond for OutputStreams.
     */
    @Documentation(category = "Network", subCategory = "Stream", type = long.class)
    public static final ConfOption OUTPUT_STREAM_TIMEOUT_MS = new ConfOptionBuilder("network.output-stream-timeout-ms", 10 * 60 * 1000L, "" +
            "Maximum time (in ms) an output-stream can block while writing data." +
            "")
            .withDynamic(true)
            .withVisibleInShowConfig(false)
            .withMin(0L)
            .build();

    /**
     * Size in byte of the stream's window.
     */
    @Documentation(category = "Network", subCategory = "Stream", type = long.class)
    public static final ConfOption STREAM_WINDOW_SIZE = new ConfOptionBuilder("network.stream-window-size", 1024L * 1024L, "" +
            "Number of bytes (per stream) that a node can send to another before any acknowledgement." +
            "")
            .withDynamic(true)
            .withVisibleInShowConfig(false)
            .withMin(0L)
            .build();

    /**
     * Timeout in millisecond for a get-number-of-rows operation.
     */
    @Documentation(category = "Network", subCategory = "Operation", type = long.class)
    public static final ConfOption GET_NUMBER_OF_ROWS_TIMEOUT_MS = new ConfOptionBuilder("network.operation.get-number-of-rows.timeout-ms", 5 * 60 * 1000L, "" +
            "Maximum time (in ms) to wait for a get-number-of-rows response." +
            "")
            .withDynamic(true)
            .withVisibleInShowConfig(false)
            .withMin(0L)
            .build();

    /**
     * Enable/disable the SSL protection.
     */
    @Documentation(category = "Network", subCategory = "SSL", type = boolean.class)
    public static final ConfOption SSL_ENABLE = new ConfOptionBuilder("network.ssl.enable", false, "" +
            "Enable/disable SSL between nodes " +
            "(must be enabled/disabled on all nodes, " +
            "if enabled network.ssl.key-store-path & network.ssl.key-store-password are mandatory)." +
            "")
            .withVisibleInShowConfig(false)
            .build();

    /**
     * KeyStore type.
     *
     * @see <a href="https://docs.oracle.com/javase/8/docs/technotes/guides/security/StandardNames.html#KeyStore">KeyStore section</a>
     */
    @Documentation(category = "Network", subCategory = "SSL", type = String.class)
    public static final ConfOption SSL_KEY_STORE_TYPE = new ConfOptionBuilder("network.ssl.key-store-type", "JKS", "" +
            "The type of keystore." +
            " See the KeyStore section in https://docs.oracle.com/javase/8/docs/technotes/guides/security/StandardNames.html#KeyStore." +
            "")
            .withVisibleInShowConfig(false)
            .build();

    /**
     * The KeyStore will be loaded from this file.
     */
    @Documentation(category = "Network", subCategory = "SSL", type = String.class)
    public static final ConfOption SSL_KEY_STORE_PATH = new ConfOptionBuilder("network.ssl.key-store-path", null, "" +
            "Path of the file from which the KeyStore is loaded." +
            "")
            .withVisibleInShowConfig(false)
            .build();

    /**
     * KeyStore's password.
     */
    @Documentation(category = "Network", subCategory = "SSL", type = String.class)
    public static final ConfOption SSL_KEY_STORE_PASSWORD = new ConfOptionBuilder("network.ssl.key-store-password", null, "" +
            "The password used to check the integrity of the KeyStore, the password used to unlock the KeyStore." +
            "")
            .withVisibleInShowConfig(false)
            .build();

    /**
     * Algorithm used to determine which KeyManager to use.
     *
     * @see <a href="https://docs.oracle.com/javase/8/docs/technotes/guides/security/StandardNames.html#KeyManagerFactory">KeyManagerFactory section</a>
     */
    @Documentation(category = "Network", subCategory = "SSL", type = String.class)
    public static final ConfOption SSL_KEY_MANAGER_FACTORY_ALGORITHM = new ConfOptionBuilder("network.ssl.key-manager-factory-algorithm", "PKIX", "" +
            "The standard name of the requested algorithm." +
            " See the KeyManagerFactory section in" +
            " https://docs.oracle.com/javase/8/docs/technotes/guides/security/StandardNames.html#KeyManagerFactory." +
            "")
            .withVisibleInShowConfig(false)
            .build();

    /**
     * Allow/disallow the use of an insecure TrustManagerFactory that trusts all X.509 certificates without any verification.
     * Never enable this option in production; it is purely for testing/debugging purposes, and thus it is very insecure.
     */
    @Documentation(category = "Network", subCategory = "SSL", type = boolean.class)
    public static final ConfOption SSL_ALLOW_INSECURE_TRUST_MANAGER = new ConfOptionBuilder("network.ssl.allow-insecure-trust-manager", false, "" +
            "Allow/disallow the use of an insecure TrustManagerFactory that trusts all X.509 certificates without any verification." +
            " Never enable this option in production;" +
            " it is purely for testing/debugging purposes, and thus it is very insecure." +
            "")
            .withVisibleInShowConfig(false)
            .build();

    /**
     * Time in millisecond between successive cluster-manager iterations.
     */
    @Documentation(category = "Network", subCategory = "Clustering", type = long.class)
    public static final ConfOption CLUSTERING_CLUSTER_ITERATION_STEP_MS = new ConfOptionBuilder("network.clustering.cluster-iteration-step-ms", 100L, "" +
            "Time in milliseconds between successive cluster-manager iterations." +
            "")
            .withVisibleInShowConfig(false)
            .build();

    /**
     * Delay in second before the cluster-manager start cluster initialization when a new one is needed.
     */
    @Documentation(category = "Network", subCategory = "Clustering", type = long.class)
    public static final ConfOption CLUSTERING_CLUSTER_RE_INITIALIZE_DELAY_SEC = new ConfOptionBuilder("network.clustering.cluster-re-initialize-delay-sec", 5 * 60L, "" +
            "Delay in seconds before the cluster-manager starts the initialization when a new one is needed." +
            "")
            .withVisibleInShowConfig(false)
            .withDynamic(true)
            .build();

    /**
     * Time in milliseconds between successive arbiter-manager iterations.
     */
    @Documentation(category = "Network", subCategory = "Clustering", type = long.class)
    public static final ConfOption CLUSTERING_ARBITER_ITERATION_STEP_MS = new ConfOptionBuilder("network.clustering.arbiter-iteration-step-ms", 100L, "" +
            "Time in milliseconds between successive arbiter-manager iterations." +
            "")
            .withVisibleInShowConfig(false)
            .build();

    /**
     * Maximum time in second the arbiter-manager will wait for the response to a ArbiterAliveRequest message.
     */
    @Documentation(category = "Network", subCategory = "Clustering", type = long.class)
    public static final ConfOption CLUSTERING_ARBITER_COMPUTE_LOCAL_ELECTION_RESULT_TIMEOUT_SEC = new ConfOptionBuilder("network.clustering.arbiter-compute-local-election-result-timeout-sec", 5 * 60L, "" +
            "Maximum time in seconds the arbiter-manager will wait" +
            " for the response to a ArbiterAliveRequest network message." +
            "")
            .withVisibleInShowConfig(false)
            .withDynamic(true)
            .build();

    /**
     * Strategy to use to determine if a primary node is ok or not.
     */
    @Documentation(category = "Network", subCategory = "Clustering", type = String.class, possibleValues = {"LAST_STATUS", "LAST_SUCCESSFUL_STATUS"})
    public static final ConfOption CLUSTERING_ARBITER_PRIMARY_CHECK_STRATEGY = new ConfOptionBuilder("network.clustering.arbiter-primary-check-strategy", "LAST_SUCCESSFUL_STATUS", "" +
            "Strategy to use to determine if the primary node is alive" +
            " (allowed values are LAST_STATUS, LAST_SUCCESSFUL_STATUS)." +
            "")
            .withVisibleInShowConfig(false)
            .withDynamic(true)
            .build();

    /**
     * Maximum time in millisecond before starting a new election (if the last valid (successful) primary-node status is older than this time).
     */
    @Documentation(category = "Network", subCategory = "Clustering", type = long.class)
    public static final ConfOption CLUSTERING_ARBITER_MAX_PRIMARY_STATUS_BEFORE_ELECTION_MS = new ConfOptionBuilder("network.clustering.arbiter-max-primary-status-age-before-election-ms", 5 * 60 * 1000L, "" +
            "Maximum age in milliseconds of a successful primary-node check before starting a new election." +
            "")
            .withVisibleInShowConfig(false)
            .withDynamic(true)
            .build();

    /**
     * Time in millisecond between successive node-manager iterations.
     */
    @Documentation(category = "Network", subCategory = "Clustering", type = long.class)
    public static final ConfOption CLUSTERING_NODE_ITERATION_STEP_MS = new ConfOptionBuilder("network.clustering.node-iteration-step-ms", 100L, "" +
            "Time in milliseconds between successive node-manager iterations." +
            "")
            .withVisibleInShowConfig(false)
            .build();

    /**
     * Maximum time before a node-status is ignored (considered too old).
     */
    @Documentation(category = "Network", subCategory = "Clustering", type = long.class)
    public static final ConfOption CLUSTERING_NODE_STATUS_TTL_MS = new ConfOptionBuilder("network.clustering.node-status-ttl-ms", 5 * 60 * 1000L, "" +
            "Maximum age in milliseconds before a node-status is ignored (considered too old)." +
            "")
            .withVisibleInShowConfig(false)
            .withDynamic(true)
            .build();

    /**
     * Time between successive publishing of node status to the primary node.
     */
    @Documentation(category = "Network", subCategory = "Clustering", type = long.class)
    public static final ConfOption CLUSTERING_PUBLISH_STATUS_PERIOD_MS = new ConfOptionBuilder("network.clustering.publish-status-period-ms", 1000L, "" +
            "Time in milliseconds between successive publishing of node status to the primary node." +
            "")
            .withVisibleInShowConfig(false)
            .build();

    /**
     * Time between successive logging of cluster status.
     */
    @Documentation(category = "Network", subCategory = "Clustering", type = long.class)
    public static final ConfOption CLUSTERING_LOG_CLUSTER_STATUS_PERIOD_MS = new ConfOptionBuilder("network.clustering.log-cluster-status-period-ms", 10000L, "" +
            "Time in milliseconds between successive logging of cluster status." +
            "")
            .withVisibleInShowConfig(false)
            .withDynamic(true)
            .build();

    /**
     * Time before a node-status is considered outdated.
     */
    @Documentation(category = "Network", subCategory = "Clustering", type = long.class)
    public static final ConfOption CLUSTERING_OUTDATED_STATUS_DELAY_MS = new ConfOptionBuilder("network.clustering.outdated-status-delay-ms", 5000L, "" +
            "Delay in milliseconds before a node-status is considered outdated." +
            "")
            .withVisibleInShowConfig(false)
            .withDynamic(true)
            .build();
}
