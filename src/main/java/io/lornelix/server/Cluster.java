/*
 * Process-wide singleton that groups the cluster's sub-managers and manages the warehouse metadata
 * file. load reads the metadata version and host privileges, or assumes the default version when
 * the file is absent. save rewrites the file only on the primary master. getOrCreateMaster creates
 * the master once under a lock on the host object and records a cluster-start event around that
 * creation. Static helpers split "host:port" addresses, falling back to the configured node port.
 */
package io.lornelix.server;

import io.lornelix.Schemas;
import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.conf.ConfYarnOptions;
import io.lornelix.conf.ConfigurationService;
import io.lornelix.conf.WarehouseConfiguration;
import io.lornelix.file.HadoopFile;
import io.lornelix.file.IO;
import io.lornelix.monitor.Web;
import io.lornelix.server.events.EventInfo;
import io.lornelix.server.events.EventList;
import io.lornelix.server.events.JournalList;
import io.lornelix.util.JsonHelper;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.stream.JsonGenerator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Cluster {
    private static final Logger LOGGER = LogManager.getLogger(Cluster.class);
    private static final String METADATA_FILE = "/_warehouse.json";
    /**
     * Written as "version" on every save; load instead takes whatever version the file holds.
     */
    private static final int METADATA_VERSION = 20190809;
    private static final int DEFAULT_WAREHOUSE_VERSION = 20190809;

    private static class ClusterHolder {
        private static final Cluster INSTANCE = new Cluster();
    }

    private final ClusterRequests requests = new ClusterRequests();
    private final ClusterStatus status = new ClusterStatus();
    private final ClusterCommands commands = new ClusterCommands();
    private final ClusterHost host = new ClusterHost();
    private final ClusterServices services = new ClusterServices();
    private final ClusterDiagnostic diagnostic = new ClusterDiagnostic();
    private final ClusterNodes nodes = new ClusterNodes();
    private int version;
    /**
     * Makes endStart save the started-node list at most once per process.
     */
    private boolean hostsListSaveForDynamicMode;

    private Cluster() {
        // A non-empty node constraint list overrides the requested node count with its length; for
        // example, three constraints set NODES_REQUESTED to "3".
        int size = ConfYarnOptions.NODES_CONSTRAINT.getArray().length;
        if (size > 0) {
            ConfBaseOptions.NODES_REQUESTED.updateValue(String.valueOf(size));
        }
    }

    /**
     * Returns "???" when version.txt is missing and "Version not found" when it lacks a version
     * key. IOExceptions from reading or closing are logged and yield "No version found.".
     */
    public static String readProductVersion() throws IOException {
        try (InputStream inputStream = Web.class.getClassLoader().getResourceAsStream("version.txt")) {
            String version = "???";
            if (inputStream != null) {
                Properties props = new Properties();
                props.load(inputStream);
                version = props.getProperty("version", "Version not found");
            }
            return version;
        } catch (IOException exc) {
            LOGGER.error("Unable to read version.", exc);
            return "No version found.";
        }
    }

    public static Cluster getInstance() {
        return ClusterHolder.INSTANCE;
    }

    public ClusterRequests getRequestManager() {
        return requests;
    }

    public ClusterStatus getStatus() {
        return status;
    }

    public ClusterCommands getCommands() {
        return commands;
    }

    public ClusterHost getHost() {
        return host;
    }

    public ClusterServices getServices() {
        return services;
    }

    public ClusterDiagnostic getDiagnostic() {
        return diagnostic;
    }

    public ClusterNodes getNodes() {
        return nodes;
    }

    public void startLoadingDynamicConfiguration() {
        ConfigurationService.reloadExtendedOptions();
    }

    public void endStart() {
        // Only the primary master saves the started nodes, and only on the first endStart call.
        if (host.isPrimaryMaster() && !hostsListSaveForDynamicMode) {
            // save the lists of started nodes, only the first time
            nodes.saveStartedNodes();
            hostsListSaveForDynamicMode = true;
        }
    }

    /**
     * Order is journals, then schema last-access data, then closing open Hadoop files; an
     * exception from an earlier step skips the later ones.
     */
    public void saveAll() throws IOException {
        // save sync journals
        JournalList.saveAllJournals(false);

        // save access to schemas
        Schemas.saveLastAccess();

        // close opened files
        HadoopFile.closeAll();
    }

    public String getMetadataFilename() {
        return WarehouseConfiguration.getInstance().getDirectory() + METADATA_FILE;
    }

    /**
     * Returns this for chaining. A file without a "version" key makes getInt throw
     * NullPointerException, as javax.json specifies.
     */
    public Cluster load() throws IOException {
        String file = getMetadataFilename();
        if (!IO.fileExists(file)) {
            version = DEFAULT_WAREHOUSE_VERSION;
            return this;
        }

        try (JsonReader reader = JsonHelper.createBufferedReader(IO.getInputStream(file))) {
            JsonObject object = reader.readObject();
            version = object.getInt("version");
            host.loadPrivileges(object);
        }
        return this;
    }

    public void save() throws IOException {
        // Set before the primary-master check, so nodes that skip writing still report
        // METADATA_VERSION in memory.
        version = METADATA_VERSION;
        if (!needSaveMetadata()) {
            return;
        }

        String saveFile = getMetadataFilename();
        // Closing the generator ends the JSON output and closes the buffered file stream.
        try (JsonGenerator generator =
                Json.createGenerator(new BufferedOutputStream(IO.getOutputStream(saveFile, false)))) {

            generator.writeStartObject();
            generator.write("version", METADATA_VERSION);
            host.savePrivileges(generator);

            generator.writeEnd();
        }
    }

    public Master getOrCreateMaster() throws IOException {
        // Locking on host lets concurrent callers create only one master; a second caller waits
        // and then receives the master the first created.
        synchronized (host) {
            if (host.getMaster() == null) {
                EventInfo evt = EventList.addAndStart(new EventInfo(EventInfo.EventType.CLUSTER_START));
                LOGGER.info("Creating Master. START");
                host.createMaster();
                startLoadingDynamicConfiguration();

                evt.setComment("Master " + host.getNodeIdentifier());
                evt.stop();
                LOGGER.info("Creating Master. END");
            }
            return host.getMaster();
        }
    }

    public static String getHost(String address) {
        // Splits at the first colon, so "node1:9000" gives "node1", and an address with no colon
        // is returned unchanged.
        return address.contains(":") ? address.substring(0, address.indexOf(':')) : address;
    }

    public static int getPort(String address) {
        // "node1:9000" gives 9000 and "node1" gives NODE_PORT; a non-numeric suffix throws
        // NumberFormatException.
        return address.contains(":")
                ? Integer.parseInt(address.substring(address.indexOf(':') + 1))
                : ConfBaseOptions.NODE_PORT.getInt();
    }

    /**
     * Only the primary master writes the metadata file, so save does nothing on other nodes.
     */
    public static boolean needSaveMetadata() {
        return getInstance().getHost().isPrimaryMaster();
    }
}
