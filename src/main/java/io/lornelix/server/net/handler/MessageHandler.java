package io.lornelix.server.net.handler;

import com.google.protobuf.Message;

import io.netty.channel.ChannelHandlerContext;

/**
 * Handles the messages that a node receives; nodeId is the sender's.
 */
@FunctionalInterface
public interface MessageHandler {

    void handleMessage(ChannelHandlerContext ctx, int nodeId, Message message);
}
