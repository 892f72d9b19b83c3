package io.lornelix.server.net;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import java.util.Optional;

/**
 * The node id seen on a channel, recorded when a message from that node is decoded.
 */
public final class ChannelHelper {

    private static final AttributeKey<Integer> NODE_ID = AttributeKey.valueOf("lornelix.nodeId");

    private ChannelHelper() {
    }

    public static Optional<Integer> getNodeId(Channel channel) {
        return Optional.ofNullable(channel.attr(NODE_ID).get());
    }

    public static void setNodeId(Channel channel, int nodeId) {
        channel.attr(NODE_ID).set(nodeId);
    }
}
