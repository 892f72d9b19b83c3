package io.lornelix.server.net;

import io.lornelix.conf.ConfNetworkOptions;
import io.lornelix.server.Cluster;
import io.lornelix.server.clustering.ClusteringService;
import io.lornelix.server.net.ping.PingService;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The connections of this node to the other nodes (and to itself), one per node address, opened
 * on first use and opened again once closed or failed.
 */
public class ChannelsManager {

    private static final Logger LOGGER = LogManager.getLogger(ChannelsManager.class);
    private static final ChannelsManager INSTANCE = new ChannelsManager();

    private final Map<String, ChannelFuture> connections = new ConcurrentHashMap<>();

    private ChannelsManager() {
    }

    public static ChannelsManager instance() {
        return INSTANCE;
    }

    /**
     * The connection to a node address, established or being established.
     */
    public ChannelFuture connection(String address) {
        return connections.compute(address, (key, current) -> {
            if (null != current && (!current.isDone() || current.channel().isActive())) {
                return current;
            }
            LOGGER.debug("Connecting to node {}", address);
            ChannelFuture connect = NetworkManager.instance().connect(Cluster.getHost(address), Cluster.getPort(address));
            connect.addListener(future -> {
                if (future.isSuccess()) {
                    LOGGER.info("Connected to node {} ({})", address, connect.channel());
                    PingService.instance().startPingMonitoring(connect.channel());
                } else {
                    LOGGER.warn("Cannot connect to node {}: {}", address, String.valueOf(future.cause()));
                }
            });
            return connect;
        });
    }

    /**
     * The channel to a node address, waiting for the connection; null when it cannot be made.
     */
    public Channel getChannel(String address) {
        ChannelFuture connection = connection(address);
        if (!connection.awaitUninterruptibly(ConfNetworkOptions.CONNECTION_TIMEOUT_MILLIS.getInt()) || !connection.isSuccess()) {
            return null;
        }
        return connection.channel();
    }

    /**
     * The channel to a node of the cluster, by its id; null when it is unknown or unreachable.
     */
    public Channel getNodeChannel(int nodeId) {
        String address = nodeAddress(nodeId);
        return null == address ? null : getChannel(address);
    }

    /**
     * The address of a node of the current cluster, or null when the id is unknown.
     */
    public String nodeAddress(int nodeId) {
        List<String> addresses = ClusteringService.instance().nodeConfiguration().nodeAddresses();
        return 0 <= nodeId && nodeId < addresses.size() ? addresses.get(nodeId) : null;
    }

    public boolean isConnected(String address) {
        ChannelFuture connection = connections.get(address);
        return null != connection && connection.isSuccess() && connection.channel().isActive();
    }
}
