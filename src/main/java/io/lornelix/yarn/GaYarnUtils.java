package io.lornelix.yarn;

import io.lornelix.conf.ConfYarnOptions;
import io.lornelix.file.HadoopFile;
import io.lornelix.file.IO;
import io.lornelix.util.JsonHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.security.Credentials;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.yarn.api.records.ContainerLaunchContext;
import org.apache.hadoop.yarn.api.records.LocalResource;
import org.apache.hadoop.yarn.api.records.LocalResourceType;
import org.apache.hadoop.yarn.api.records.LocalResourceVisibility;
import org.apache.hadoop.yarn.api.records.URL;
import org.apache.hadoop.yarn.util.ConverterUtils;
import org.apache.hadoop.yarn.util.Records;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility methods for GA functions in GaYarn context
 */
public class GaYarnUtils {

  private static final Logger LOGGER = LogManager.getLogger(GaYarnUtils.class);

  @SuppressWarnings({ "rawtypes", "unchecked" })
  public static ByteBuffer getSerializedTokens(String tokenRenewer) throws IOException {
    // Kerberos keys for the running app are added to the containers
    if (!isKerberized()) {
      // A null result makes getContext leave the container tokens unset.
      return null;
    }
    FileSystem fs = FileSystem.get(ConfYarnOptions.YARN_CONFIGURATION);
    Credentials credentials = new Credentials();
    // Checked only after Kerberos is confirmed, so a missing renewer is an error only on a secured
    // cluster.
    if (tokenRenewer == null || tokenRenewer.length() == 0) {
      throw new IOException("Can't get Master Kerberos principal for the RM to use as renewer");
    }
    // Only getting tokens for the default file-system.
    Token<?>[] tokens = fs.addDelegationTokens(tokenRenewer, credentials);
    if (tokens != null) {
      for (Token<?> token: tokens) {
        LOGGER.info("Got delegation token for " + fs.getUri() + "; " + token);
      }
    }
    DataOutputBuffer dob = new DataOutputBuffer();
    credentials.writeTokenStorageToStream(dob);
    // Wraps only the written length, because the backing array of DataOutputBuffer can be larger
    // than the data.
    return ByteBuffer.wrap(dob.getData(), 0, dob.getLength());
  }

  public static ContainerLaunchContext getContext(String command, boolean isCopy, ByteBuffer serializedTokens)
                  throws IllegalArgumentException, IOException {
    ContainerLaunchContext ctx = Records.newRecord(ContainerLaunchContext.class);
    HashMap<String, LocalResource> res = new HashMap<>();

    loadConfiguration(res, isCopy);

    // Set the local resources into the launch context
    ctx.setLocalResources(res);
    // YARN replaces <LOG_DIR> with the container's log directory when it runs the command.
    ctx.setCommands(Collections.singletonList(
                    command + " 1>" + "<LOG_DIR>/stdout" + " 2>" + "<LOG_DIR>/stderr"));

    if (serializedTokens != null) {
      // duplicate() gives the context its own position and limit over the same bytes, so reading
      // the tokens does not move the caller's buffer.
      ctx.setTokens(serializedTokens.duplicate());
    }

    return ctx;
  }

  /**
   * Indicate whether the Hadoop cluster is configured for kerberized
   * @return True if the Hadoop cluster is kerberized
   */
  private static boolean isKerberized() {
    return ConfYarnOptions.KERBEROS.getBoolean() && UserGroupInformation.isSecurityEnabled();
  }

  /**
   * Add a file as a local resource, located in the configured HDFS directory.
   * @param isCopy whether the file is uploaded to HDFS
   */
  private static void addFile(HashMap<String, LocalResource> res, String path, boolean isCopy)
                  throws IllegalArgumentException, IOException {
    LocalResource lr = createPackage(path, isCopy);
    if (lr != null) {
      // The relative local path is the map key, which YARN uses as the link name in the
      // container's working directory. Missing local files are skipped without error.
      res.put(path, lr);
    }
  }

  private static void createDirectory(String localPath) throws IOException {
    LOGGER.info("Creating directory '" + localPath + "'...");
    String hdfsUrl = ConfYarnOptions.DIRECTORY.getString() + "/" + localPath;
    String hdfsPath = hdfsUrl.substring(hdfsUrl.indexOf('/', 7));
    HadoopFile hfile = HadoopFile.get(hdfsUrl);
    hfile.mkdirs(hdfsPath);
  }

  /**
   * Create the directory on HDFS and recursively add the files of the local directory as local resources.
   */
  public static void addDir(HashMap<String, LocalResource> res, String pathDir, boolean isCopy)
                  throws IllegalArgumentException, IOException {

    // The HDFS directory is created even when the local directory is missing or empty.
    createDirectory(pathDir);
    String[] list = new File(pathDir).list();

    if (list == null) {
      return; // no file
    }

    for (String file: list) {

      // Entries starting with "." are skipped at every depth, including hidden subdirectories.
      if (file.startsWith(".")) {
        continue; // hidden file
      }

      String path = pathDir + "/" + file;

      if (new File(path).isDirectory()) {
        // Each subdirectory is recreated on HDFS under the same relative path before its files are
        // added.
        addDir(res, path, isCopy);
      } else {
        LocalResource lr = createPackage(path, isCopy);
        if (lr == null) {
          continue;
        }
        res.put(path, lr);
      }
    }
  }

  private static void loadConfiguration(HashMap<String, LocalResource> res, boolean isCopy) throws IOException {
    InputStream document = GaYarnLauncher.class.getClassLoader()
                    .getResourceAsStream("yarn-deploy.json");
    // The descriptor is read from the classpath, not from the working directory.
    if (document == null) {
      throw new FileNotFoundException("No yarn-deploy.json found. GaYarn can't deploy configured nodes.");
    }

    JsonObject jobj;
    try (JsonReader jsonReader = JsonHelper.createReader(document)) {
      jobj = jsonReader.readObject();
    }
    JsonString version = jobj.getJsonString("version");

    LOGGER.info("Loading Yarn resources for version '" + version + "'");

    // Directories are processed before files. Every entry in both arrays must be a JSON string, or
    // the cast fails.
    for (JsonValue v: jobj.getJsonArray("directories")) {
      addDir(res, ((JsonString) v).getString(), isCopy);
    }

    for (JsonValue v: jobj.getJsonArray("files")) {
      addFile(res, ((JsonString) v).getString(), isCopy);
    }
  }

  /**
   * Create the local resource relative to the localPath and upload the file to the configured HDFS remote location
   * @param localPath Path to the resource
   * @param isCopy whether the file is uploaded to HDFS
   * @return The Local Resource created, or null if the local file does not exist
   */
  public static LocalResource createPackage(String localPath, boolean isCopy)
                  throws IllegalArgumentException, IOException {

    if (!new File(localPath).exists()) {
      return null;
    }

    String hdfsUrl = ConfYarnOptions.DIRECTORY.getString() + "/" + localPath;
    String hdfsPath = hdfsUrl.substring(hdfsUrl.indexOf('/', 7));

    HadoopFile hfile = HadoopFile.get(hdfsUrl);

    // Without a copy, the file must already be present at the HDFS location, since its length and
    // timestamp are read from there.
    if (isCopy) {
      OutputStream out = hfile.create(hdfsPath);
      IO.transfer(null, null, new FileInputStream(localPath), out);
      out.close();
    }

    // Create the local resource
    LocalResource res = Records.newRecord(LocalResource.class);
    URL url = ConverterUtils.getYarnUrlFromPath(new Path(hdfsUrl));
    res.setResource(url);
    // YARN checks size and timestamp during localization, so both come from the HDFS file rather
    // than the local one.
    res.setSize(hfile.getLen(hdfsPath));
    res.setTimestamp(hfile.getModificationTime(hdfsPath));
    res.setType(LocalResourceType.FILE);
    res.setVisibility(LocalResourceVisibility.APPLICATION);

    return res;
  }

  /**
   * Sanitize user inputs
   */
  public static void checkConfiguration() {
    List<String> nodes = Arrays.asList(ConfYarnOptions.NODES_CONSTRAINT.getArray());
    // An empty list passes this check; that case means dynamic mode.
    int distinctNodes = new HashSet<>(nodes).size();
    // ensure all values are distinct if some
    if (distinctNodes < nodes.size()) {
      throw new IllegalArgumentException("Error: please specify distinct node yarn hosts.");
    }
  }

  /**
   * Apply the Yarn Specific properties to the given Yarn configuration.
   */
  public static void applyYarnProperties(Configuration yarnConf) {
    yarnConf.set("yarn.resourcemanager.hostname", ConfYarnOptions.RESOURCE_MANAGER.getString());

    // Apply the default name node settings to the configuration
    try {
      // Failures are only logged; the launch continues with the configuration as it stands.
      HadoopFile.setConf(HadoopFile.getDefaultNameNode(), yarnConf);
    } catch (IOException ioe) {
      LOGGER.error("Error during applying properties to Yarn Configuration.", ioe);
    }
  }

  /**
   * Print high-level Yarn Configuration to help users to debug problems.
   * @param yarnConf Yarn Configuration
   */
  public static void printYarnConfiguration(Configuration yarnConf) {
    try {
      java.net.URL url = GaYarnLauncher.class.getClassLoader()
                      .getResource("yarn-site.xml");

      // The summary is printed only when yarn-site.xml is on the classpath.
      if (url != null) {
        String rmHaIds = yarnConf.get("yarn.resourcemanager.ha.rm-ids");

        LOGGER.info("*** Yarn Configuration properties ***");
        logYarnProperty("yarn-site.xml", url.getPath());
        logYarnProperty("yarn.resourcemanager.hostname",
                        yarnConf.get("yarn.resourcemanager.hostname"));
        logYarnProperty("yarn.resourcemanager.ha.enabled",
                        yarnConf.get("yarn.resourcemanager.ha.enabled"));
        logYarnProperty("yarn.resourcemanager.ha.rm-ids",
                        rmHaIds);
        logYarnProperty("yarn.resourcemanager.connect.retry-interval.ms",
                        yarnConf.get("yarn.resourcemanager.connect.retry-interval" + ".ms"));
        logYarnProperty("yarn.resourcemanager.ha.automatic-failover.enabled",
                        yarnConf.get("yarn.resourcemanager.ha" + ".automatic-failover.enabled"));

        if (rmHaIds != null) {
          String[] confPrefixes = { "yarn.resourcemanager.address", "yarn.resourcemanager.hostname" };
          // Each HA id gives keys such as "yarn.resourcemanager.address.rm1"; spaces around the
          // ids are trimmed.
          for (String rmHaId: rmHaIds.split(",")) {
            for (String confPrefix: confPrefixes) {
              String confKey = confPrefix + "." + rmHaId.trim();
              logYarnProperty(confKey, yarnConf.get(confKey));
            }
          }
        }
      } else {
        LOGGER.info("Default yarn-site.xml not found in classpath.");
      }
    } catch (Exception e) {
      // Do nothing.
    }
  }

  private static void logYarnProperty(String key, String value) {
    LOGGER.info(String.format("*** %s: %s", key, value));
  }

  /**
   * Indicate if the deployment of Yarn workers are based on a static or dynamic configuration.
   */
  public static boolean isDynamicMode() {
    // With no host constraint, the number of worker containers comes from NODES_REQUESTED instead
    // of the list length.
    return ConfYarnOptions.NODES_CONSTRAINT.getArray().length == 0;
  }
}
