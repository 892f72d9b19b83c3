package io.lornelix.server.net;

import com.google.protobuf.Message;

import io.lornelix.server.clustering.ClusteringService;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntSupplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends messages to the nodes of the cluster, by node id (the index of the node in the current
 * cluster) or by address. Sending never blocks: the listener learns whether the message left.
 */
public class NetworkService {

    private static final Logger LOGGER = LogManager.getLogger(NetworkService.class);
    private static final NetworkService INSTANCE = new NetworkService();
    private static final ChannelFutureListener LOG_ON_ERROR = future -> {
        if (!future.isSuccess()) {
            LOGGER.warn("Failed to send message", future.cause());
        }
    };

    private Channel unconnectedChannel;

    private NetworkService() {
    }

    public static NetworkService instance() {
        return INSTANCE;
    }

    public ChannelFuture send(Channel channel, Message message) {
        return channel.writeAndFlush(message);
    }

    public int sendToNode(int nodeId, Message message) {
        return sendToNode(nodeId, message, LOG_ON_ERROR);
    }

    /**
     * @return 1, the one node the message goes to; a failure reaches the listener
     */
    public int sendToNode(int nodeId, Message message, ChannelFutureListener listener) {
        String address = ChannelsManager.instance().nodeAddress(nodeId);
        if (null == address) {
            failedFuture(new IllegalArgumentException("Unknown node: " + nodeId)).addListener(listener);
        } else {
            sendToAddress(address, message).addListener(listener);
        }
        return 1;
    }

    /**
     * Sends to a node address, connecting first if needed.
     */
    public ChannelFuture sendToAddress(String address, Message message) {
        ChannelFuture connection = ChannelsManager.instance().connection(address);
        ChannelPromise promise = connection.channel().newPromise();
        connection.addListener(future -> {
            if (future.isSuccess()) {
                connection.channel().writeAndFlush(message, promise);
            } else {
                promise.setFailure(future.cause());
            }
        });
        return promise;
    }

    /**
     * @return the number of nodes the message goes to
     */
    public int sendToAllNodes(Message message, ChannelFutureListener listener) {
        int nodeCount = nodeCount();
        for (int nodeId = 0; nodeId < nodeCount; nodeId++) {
            sendToNode(nodeId, message, listener);
        }
        return nodeCount;
    }

    public int sendToOneRandomNode(Message message, ChannelFutureListener listener) {
        int nodeCount = nodeCount();
        return sendToNode(0 == nodeCount ? -1 : ThreadLocalRandom.current().nextInt(nodeCount), message, listener);
    }

    /**
     * Node ids one after the other, from a random one.
     */
    public IntSupplier createRoundRobinNodeSupplier() {
        int nodeCount = Math.max(1, nodeCount());
        AtomicInteger next = new AtomicInteger(ThreadLocalRandom.current().nextInt(nodeCount));
        return () -> Math.floorMod(next.getAndIncrement(), nodeCount);
    }

    private static int nodeCount() {
        return ClusteringService.instance().nodeConfiguration().nodeAddresses().size();
    }

    private synchronized ChannelFuture failedFuture(Throwable cause) {
        if (null == unconnectedChannel) {
            unconnectedChannel = new EmbeddedChannel();
        }
        return unconnectedChannel.newFailedFuture(cause);
    }
}
