package io.lornelix.file;

import io.lornelix.conf.ConfSecurityOptions;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Access to a Hadoop file system (HDFS and the other Hadoop schemes), with the Hadoop
 * configuration found in the classpath (core-site.xml, hdfs-site.xml).
 */
public class HadoopFile {

    private static final Logger LOGGER = LogManager.getLogger(HadoopFile.class);

    private static final Configuration CONF = new Configuration();
    private static volatile UserGroupInformation ugi;
    private static volatile boolean logged;

    private final FileSystem fs;

    private HadoopFile(FileSystem fs) {
        this.fs = fs;
    }

    /**
     * The file system that holds the given URL, such as hdfs://namenode:8020/dir.
     */
    public static HadoopFile get(String url) throws IOException {
        return new HadoopFile(getFileSystem(url));
    }

    static FileSystem getFileSystem(String url) throws IOException {
        return FileSystem.get(URI.create(url), CONF);
    }

    static Configuration getConf() {
        return CONF;
    }

    public boolean mkdirs(String path) throws IOException {
        return fs.mkdirs(new Path(path));
    }

    public OutputStream create(String path) throws IOException {
        return fs.create(new Path(path), true);
    }

    public long getLen(String path) throws IOException {
        return fs.getFileStatus(new Path(path)).getLen();
    }

    public long getModificationTime(String path) throws IOException {
        return fs.getFileStatus(new Path(path)).getModificationTime();
    }

    /**
     * The default file system of the Hadoop configuration (fs.defaultFS).
     */
    public static String getDefaultNameNode() {
        return CONF.get(FileSystem.FS_DEFAULT_NAME_KEY, FileSystem.DEFAULT_FS);
    }

    /**
     * Copies the name node into the given configuration, so that it reaches the same file system.
     */
    public static void setConf(String nameNode, Configuration conf) throws IOException {
        if (nameNode == null || nameNode.isEmpty()) {
            throw new IOException("No default name node in the Hadoop configuration.");
        }
        conf.set(FileSystem.FS_DEFAULT_NAME_KEY, nameNode);
    }

    /**
     * Logs in to Hadoop: with Kerberos security (hadoop.security.authentication) the login user
     * comes from the ticket cache. The user is kept when security or impersonation is on.
     */
    public static synchronized void initLogin() throws IOException {
        if (logged) {
            return;
        }
        UserGroupInformation.setConfiguration(CONF);
        if (UserGroupInformation.isSecurityEnabled() || ConfSecurityOptions.IMPERSONATION.getBoolean()) {
            ugi = UserGroupInformation.getLoginUser();
            LOGGER.info("Hadoop login user is " + ugi);
        }
        logged = true;
    }

    /**
     * The Hadoop login user to run file accesses as, or null when neither security nor
     * impersonation is on.
     */
    public static UserGroupInformation getUGI() {
        if (!logged) {
            try {
                initLogin();
            } catch (IOException e) {
                throw new UncheckedIOException("Hadoop login failed", e);
            }
        }
        return ugi;
    }

    /**
     * Closes every cached Hadoop file system and the files left open on them.
     */
    public static void closeAll() throws IOException {
        FileSystem.closeAll();
    }
}
