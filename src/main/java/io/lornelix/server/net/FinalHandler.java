/*
 * Receives every inbound read on a shared Netty handler. Node messages go to the message handler
 * along with the sender's node id. Stream chunks go to the singleton input stream service, and any
 * other message type is only logged. On disconnect the node id is logged when the channel has one,
 * and exceptions are logged without closing the channel.
 */
package io.lornelix.server.net;

import io.lornelix.server.net.codec.StreamChunk;
import io.lornelix.server.net.handler.MessageHandler;
import io.lornelix.server.net.stream.input.InputStreamService;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * This class is the final stage handler of all channel readings of the Netty pipeline.
 * </p>
 *
 */
@ChannelHandler.Sharable
class FinalHandler extends ChannelInboundHandlerAdapter {

	/**
	 * Log4j logger
	 */
	private static final Logger LOGGER = LogManager.getLogger(FinalHandler.class);

	/**
	 * The message handler that will handle incoming messages
	 */
	private final MessageHandler messageHandler;

	/**
	 * Creates a new instance of FinalHandler
	 *
	 * @param messageHandler
	 *            MessageHandler
	 */
	FinalHandler(final MessageHandler messageHandler) {
		this.messageHandler = messageHandler;
	}

	@Override
	public void channelRead(final ChannelHandlerContext ctx, final Object msg) {
		LOGGER.trace("Receiving message: {} on channel: {}", msg, ctx.channel());

		if (msg instanceof NodeMessage) {
			final NodeMessage nodeMessage = (NodeMessage) msg;
			try {
				messageHandler.handleMessage(ctx, nodeMessage.nodeId(), nodeMessage.message());
			} catch (Throwable t) {
				LOGGER.error("Non managed exception while processing incoming message", t);
				// Rethrowing after logging sends the error through Netty's exception handling,
				// which calls exceptionCaught below, so the error is logged twice.
				throw t;
			}
		} else if (msg instanceof StreamChunk) {
			final StreamChunk streamChunk = (StreamChunk) msg;
			InputStreamService.instance().handleStreamChunk(streamChunk);
		} else {
			// Other message types are not passed further down the pipeline; they are only logged
			// at debug level.
			LOGGER.debug("Received non managed message type: {}", msg.getClass());
		}
	}

	@Override
	public void channelActive(final ChannelHandlerContext ctx) {
		LOGGER.trace("Channel connected: {}", ctx.channel());
	}

	@Override
	public void channelInactive(final ChannelHandlerContext ctx) {
		final Channel channel = ctx.channel();
		LOGGER.trace("Channel disconnected: {}", channel);

		// Only channels with a recorded node id log the disconnect message.
		ChannelHelper.getNodeId(channel).ifPresent(nodeId -> nodeDisconnected(nodeId, channel));
	}

	private static void nodeDisconnected(int nodeId, Channel channel) {
		LOGGER.info("Disconnected from node {} ({})", nodeId, channel.remoteAddress());
	}

	@Override
	public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause) {
		// The channel stays open; only the cause is logged.
		LOGGER.info("Exception on channel: {}", ctx.channel(), cause);
	}
}
