/*
 * Holds the cluster's configured and running node lists and the index of the primary master within
 * the running list. The configured list may contain null slots, which counting and naming skip and
 * addHost refills. The started-node set is persisted to a file under the warehouse path as an int
 * count followed by UTF names; saveStartedNodes writes it from runningNodes, while getStartedNodes
 * and hasNode read it back on every call. setCurrentPrimaryMaster only records a host name, and
 * updatePrimary must be called afterwards to turn it into an index.
 */
package io.lornelix.server;

import io.lornelix.conf.WarehouseConfiguration;
import io.lornelix.file.IO;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClusterNodes {

    private static final String STARTED_NODES_FILE = "started.nodes";

    private static final Logger LOGGER = LogManager.getLogger(ClusterNodes.class);

    private String currentPrimaryMaster;
    private int currentPrimaryMasterNode;

    private List<String> configuredNodes = new ArrayList<>();
    private List<String> runningNodes = new ArrayList<>();

    /**
     * A null slot is named by its index, e.g. an empty slot 2 gives "2"; an index past the list
     * size throws.
     */
    public String getNodeName(int i) {
        String node = configuredNodes.get(i);
        return node == null ? Integer.toString(i) : node;
    }

    public int getConfiguredCount() {
        return countNotNull(configuredNodes);
    }

    public List<String> getConfiguredNodes() {
        return Collections.unmodifiableList(configuredNodes);
    }

    /**
     * A missing file gives an empty list; a read error is swallowed and returns whatever names
     * were read before it.
     */
    List<String> getStartedNodes() {
        String path = WarehouseConfiguration.getInstance().getPath(STARTED_NODES_FILE);
        List<String> started = new ArrayList<>();
        if (!IO.fileExistsSafe(path)) {
            return started;
        }
        try (DataInputStream in = new DataInputStream(IO.getInputStream(path))) {
            int count = in.readInt();
            for (int n = 0; n < count; n++) {
                started.add(in.readUTF());
            }
        } catch (Exception e) {
            // skip
        }
        return started;
    }

    /**
     * The old file is deleted first, and both delete and write failures are ignored, so afterwards
     * the file may be missing or cut short.
     */
    void saveStartedNodes() {
         String path = WarehouseConfiguration.getInstance().getPath(STARTED_NODES_FILE);
        try {
            IO.delete(path);
         } catch (IOException e) {
            // skip
        }
        try (DataOutputStream out = IO.create(path)) {
            out.writeInt(getRunningNodeCount());
            for (String s : getRunningNodes()) {
                out.writeUTF(s);
            }
        } catch (IOException e) {
            // skip
        }
    }

    private int countNotNull(List<String> nodes) {
        int count = 0;

        for (String node : nodes) {
            if (node != null) {
                ++count;
            }
        }

        return count;
    }

    public void setupTestNodes(String[] nodes) {
        runningNodes = new ArrayList<>(Arrays.asList(nodes));
    }

    public int getRunningNodeCount() {
        return runningNodes.size();
    }

    public List<String> getRunningNodes() {
        return Collections.unmodifiableList(runningNodes);
    }

    /**
     * Checks the persisted file, ignoring case, not the in-memory running list; isAttached instead
     * checks memory and is case-sensitive.
     */
    boolean hasNode(String node) {
        if (node == null) {
            return false;
        }
        List<String> list = getStartedNodes();
        return list.stream().anyMatch(node::equalsIgnoreCase);
    }

    public int getCurrentPrimaryMasterNode() {
        return currentPrimaryMasterNode;
    }

    public void setCurrentPrimaryMaster(String host) {
        currentPrimaryMaster = host;

    }

    /**
     * Until this runs after setCurrentPrimaryMaster, getCurrentPrimaryMasterNode returns the int
     * default 0.
     */
    public void updatePrimary() {
        currentPrimaryMasterNode = findMasterNode(currentPrimaryMaster);
    }

    /**
     * Matches ignoring case and returns the position in the running list, e.g. running [a, b, c]
     * with master "B" gives 1. No match, including a null master, logs a warning and falls back to
     * 0.
     */
    private int findMasterNode(String newConfiguredMaster) {
        List<String> running = getRunningNodes();

        LOGGER.info("findMasterNode: (" + newConfiguredMaster + ") " + Arrays.asList(running));
        for (int i = 0; i < running.size(); i++) {
            String node = running.get(i);
            if (node == null)
                continue;
            if (node.equalsIgnoreCase(newConfiguredMaster)) {
                return i;
            }
        }
        LOGGER.warn("Node " + newConfiguredMaster + " not found in nodes " + String.join(",",running) + ". We will consider the new master as inode 0");
        return 0;
    }

    public boolean isAttached(String node) {
        // runningNodes is null only if setRunningNodes was given a null list.
        if (runningNodes == null) {
            return false;
        }

        for (String s : runningNodes) {
            if (node.equals(s)) {
                return true;
            }
        }
        return false;
    }

    public void setRunningNodes(List<String> list) {
        // The caller's list is stored as is, so later changes the caller makes to it show up here.
        runningNodes = list;
    }

    public void setConfiguredNodes(List<String> list) {
        configuredNodes = list;
    }

    public void setRunningNodes(String[] runningNodes) {
        this.runningNodes = new ArrayList<>(Arrays.asList(runningNodes));
    }

    /**
     * Returns false only when the host is already running. A host already configured returns true
     * unchanged; otherwise it fills the first null slot or is appended, e.g. configured [a, null,
     * c] plus d becomes [a, d, c].
     */
    public boolean addHost(String host) {
        if (runningNodes.contains(host)) {
            return false;
        }

        if (configuredNodes.contains(host)) {
            return true;
        }

        for (int i = 0; i < configuredNodes.size(); i++) {
            String s = configuredNodes.get(i);
            if (s == null || s.equals(host)) {
                configuredNodes.set(i, host);
                return true;
            }
        }

        configuredNodes.add(host);
        return true;
    }
}
