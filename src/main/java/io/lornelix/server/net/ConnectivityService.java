package io.lornelix.server.net;

import io.lornelix.clustering.api.common.RemoteNodeStatus;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps this node connected to the running nodes of the cluster and tells which of them it
 * reaches.
 */
public class ConnectivityService {

    private static final ConnectivityService INSTANCE = new ConnectivityService();

    private volatile List<String> runningNodes = Collections.emptyList();

    private ConnectivityService() {
    }

    public static ConnectivityService instance() {
        return INSTANCE;
    }

    /**
     * Connects to every running node.
     *
     * @throws NetworkManagerException when a node cannot be reached
     */
    public void runningNodesUpdated(String[] nodeAddresses) throws NetworkManagerException {
        runningNodes = Collections.unmodifiableList(Arrays.asList(nodeAddresses.clone()));
        for (String address : nodeAddresses) {
            if (null == ChannelsManager.instance().getChannel(address)) {
                throw new NetworkManagerException("Cannot connect to node " + address);
            }
        }
    }

    /**
     * Forgets the running nodes. The connections stay open: orders of the primary to the other
     * nodes may still be on their way when this node re-initializes.
     */
    public void stopAll() {
        runningNodes = Collections.emptyList();
    }

    /**
     * The connection state to each running node; a lost connection is opened again for the next
     * check.
     */
    public Map<String, RemoteNodeStatus> remoteNodeStatus() {
        Map<String, RemoteNodeStatus> status = new LinkedHashMap<>();
        for (String address : runningNodes) {
            if (ChannelsManager.instance().isConnected(address)) {
                status.put(address, RemoteNodeStatus.CONNECTED);
            } else {
                status.put(address, RemoteNodeStatus.NOT_CONNECTED);
                ChannelsManager.instance().connection(address);
            }
        }
        return status;
    }
}
