/*
 * Resolves where the warehouse lives: the storage protocol and, for S3, the endpoint, bucket and
 * key prefix. These are kept in one lazily created shared instance. init reads the warehouse
 * option, picks a Protocol through Protocol.from and fills the fields, so the getters and getPath
 * hold values only after init has run. The path predicates classify single paths by prefix.
 * isS3(path) also falls back on the resolved protocol for relative paths. The class also declares
 * the topology auto-commit option, whose setter stores an override on the option itself.
 */
package io.lornelix.conf;

import io.lornelix.file.IO;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Warehouse Files System configuration
 */
public class WarehouseConfiguration {
    private static final Logger LOGGER = LogManager.getLogger(WarehouseConfiguration.class);

    /**
     * Matches a drive letter followed by a slash or backslash at the start, such as "C:\data" or
     * "d:/x", so isS3 does not treat such paths as relative.
     */
    static final Pattern WINDOWS_PATTERN = Pattern.compile("^[A-z]:(/|\\\\)");

    /**
     * The option is hidden from show config. Setting it passes the value to
     * enableTopologyAutoCommit, which stores it as an override.
     */
    @Documentation(category = "Other", type = boolean.class)
    public static final ConfOption TOPOLOGY_CHANGE_AUTOCOMMIT = new ConfOption.ConfOptionBuilder("topology.change.autocommit", false,
            "Automatically commit a table if topology of the cluster has changed")
                    .withVisibleInShowConfig(false).withSetter(v -> enableTopologyAutoCommit(v)).build();

    public enum Protocol {
        /**
         * The display name defaults to the constant's name; ADL and GS supply "ADLS" and "GCS"
         * instead.
         */
        HDFS, S3, LOCAL, ADL("ADLS"), GS("GCS"); // Azure Data Lake

        private final String displayName;

        Protocol() {
            this.displayName = name();
        }

        Protocol(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * Order matters. An S3 directory, or any non-empty S3 endpoint option, gives S3 before the
         * other schemes are tested, so with an endpoint set even an hdfs: directory resolves to
         * S3.
         */
        public static Protocol from(String directory) {
            if (IO.isS3(directory)) {
                return S3;
            }
            if (StringUtils.isNotEmpty(ConfBaseOptions.W_S3_ENDPOINT.getString())) {
                return S3;
            }

            if (IO.isAzureDataLake(directory)) {
                return ADL;
            }
            if (IO.isGS(directory)) {
                return GS;
            }
            if (IO.isHdfs(directory)) {
                return HDFS;
            }
            return LOCAL;
        }
    }

    private Protocol protocol;
    private String directory;
    private String s3EndPoint;
    private String s3Bucket;
    private String fullName;

    private WarehouseConfiguration() {
    }

    public static WarehouseConfiguration getInstance() {
        return WarehouseConfigurationHolder.INSTANCE;
    }

    // Lazily initialized singleton holder
    private static class WarehouseConfigurationHolder {
        private static final WarehouseConfiguration INSTANCE = new WarehouseConfiguration();
    }

    static Protocol getProtocolFromWarehouse(String directory) {
        // A null or blank directory yields a null protocol, which init logs and stores.
        if (StringUtils.isBlank(directory)) {
            return null;
        }
        return Protocol.from(directory);
    }

    public void init() {
        String directory = ConfBaseOptions.WAREHOUSE.getString();

        Protocol protocol = getProtocolFromWarehouse(directory);
        LOGGER.info("Filesystem protocol for warehouse is " + protocol);
        setProtocol(protocol);
        if (protocol == Protocol.S3) {
            String s3endpoint = ConfBaseOptions.W_S3_ENDPOINT.getString();
            String s3bucket = ConfBaseOptions.W_S3_BUCKET.getString();
            String s3key = ConfBaseOptions.W_S3_KEY.getString();
            if (StringUtils.isEmpty(s3endpoint)) {
                // bucket and key are taken from the warehouse URI: <scheme>://<bucket>/<key>
                String path = directory.substring(directory.indexOf(':') + 3);
                int bucketIndex = path.indexOf('/');
                // An empty configured endpoint is stored as null.
                s3endpoint = null;
                s3bucket = bucketIndex < 0 ? path : path.substring(0, bucketIndex);
                s3key = bucketIndex < 0 ? "" : path.substring(bucketIndex + 1);
                fullName = directory;
            } else {
                // With an endpoint, bucket and key come from their own options and are joined with
                // slashes: endpoint "e", bucket "b" and key "k" give "e/b/k".
                fullName = s3endpoint + "/" + s3bucket + "/" + s3key;
            }
            setS3EndPoint(s3endpoint);
            setS3Bucket(s3bucket);
            // For S3, directory holds the key prefix, which getPath puts in front of sub-paths.
            setDirectory(s3key);
        } else {
            // remove trailing slash
            if (directory.endsWith("/")) {
                // Only one trailing slash is removed, so "/data//" becomes "/data/".
                directory = directory.substring(0, directory.length() - 1);
            }
            setDirectory(directory);
            fullName = directory;
        }
    }

    public String getFullName() {
        return fullName;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public String getS3EndPoint() {
        return s3EndPoint;
    }

    public void setS3EndPoint(String s3EndPoint) {
        this.s3EndPoint = s3EndPoint;
    }

    public String getS3Bucket() {
        return s3Bucket;
    }

    public void setS3Bucket(String s3Bucket) {
        this.s3Bucket = s3Bucket;
    }

    public String getPath(String subPath) {
        // An empty directory, such as an S3 key with no prefix, returns subPath alone, with no
        // leading slash. Directory "wh" and "t1" give "wh/t1".
        return (directory.isEmpty() ? subPath : (directory + "/" + subPath));
    }

    public boolean isHDFS() {
        return protocol == Protocol.HDFS;
    }

    public boolean isAzureDataLake() {
        return protocol == Protocol.ADL;
    }

    public boolean isS3() {
        return protocol == Protocol.S3;
    }

    public boolean isGS() {
        return protocol == Protocol.GS;
    }

    public boolean isLocalFS() {
        return protocol == Protocol.LOCAL;
    }

    public boolean isGS(String path) {
        return path.startsWith("gs://");
    }

    public boolean isHDFS(String path) {
        // Azure paths ("adl:", "abfs:") also count as HDFS here, so isHDFS(path) and
        // isAzureDataLake(path) can both be true.
        return path.startsWith("hdfs:") || isAzureDataLake(path) || path.startsWith("maprfs:");
    }

    public boolean isAzureDataLake(String path) {
        return path.startsWith("adl:") || path.startsWith("abfs:");
    }

    public boolean isS3(String path) {
        // relative path without given protocol
        return path.startsWith("s3") || (!path.startsWith("/") && !WINDOWS_PATTERN.matcher(path).find() && isS3());
    }

    public boolean isLocal(String path) {
        // Because isS3 looks at the warehouse protocol, a relative path is not local when the
        // warehouse is on S3.
        return (!isHDFS(path)) && (!isS3(path)) && !isGS(path) && !isAzureDataLake(path);
    }

    private static void enableTopologyAutoCommit(String value) {
        TOPOLOGY_CHANGE_AUTOCOMMIT.setOverride(value);
    }
}
