/*
 * Sets up one netty transport per node that both accepts connections and opens them, choosing
 * epoll or NIO once at construction. Server children and client channels share the worker group
 * and get the same pipeline, whose codec is given the local node id through a supplier.
 * startListening binds the node port once, and connect starts outbound connections on the shared
 * client bootstrap. A reload request is sent to the other cluster addresses and handled on each
 * node by the annotated static method, which reloads the dynamic options.
 */
package io.lornelix.server.net;

import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.conf.ConfNetworkOptions;
import io.lornelix.conf.ConfigurationService;
import io.lornelix.server.clustering.ClusteringService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.codec.MessageCodec;
import io.lornelix.server.net.handler.DefaultMessageHandler;
import io.lornelix.server.net.handler.MessageHandler;
import io.lornelix.server.net.message.ReloadConfigurationNotification;
import io.lornelix.util.NamedThreadFactory;
import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.ServerChannel;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.epoll.EpollSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

import java.util.function.IntSupplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The netty server that receives the messages of the other nodes (and of this one), and the
 * client that connects to them. Both ends use the same pipeline: length-prefixed frames, the
 * message codec, then the final handler that hands messages to the message handler.
 */
public class NetworkManager {

    private static final Logger LOGGER = LogManager.getLogger(NetworkManager.class);
    /**
     * Built on the first call to the synchronized instance method and kept from then on.
     */
    private static NetworkManager instance;

    private final MessageCodec messageCodec;
    private final FinalHandler finalHandler;
    private final boolean epoll;
    private final EventLoopGroup bossGroup;
    private final EventLoopGroup workerGroup;
    private final Bootstrap clientBootstrap;
    private volatile Channel serverChannel;

    NetworkManager(MessageHandler messageHandler, IntSupplier localNodeId) {
        this.messageCodec = new MessageCodec(localNodeId);
        this.finalHandler = new FinalHandler(messageHandler);
        // Epoll is used only when the TRANSPORT option says EPOLL, in any letter case, and the
        // native transport is available; otherwise NIO.
        this.epoll = "EPOLL".equalsIgnoreCase(ConfNetworkOptions.TRANSPORT.getString()) && Epoll.isAvailable();
        // One boss thread is enough to accept connections on the single server port.
        this.bossGroup = epoll ? new EpollEventLoopGroup(1, new NamedThreadFactory("NetworkBoss"))
                : new NioEventLoopGroup(1, new NamedThreadFactory("NetworkBoss"));
        // Zero threads lets netty pick its default count; this group also serves every outgoing
        // client channel.
        this.workerGroup = epoll ? new EpollEventLoopGroup(0, new NamedThreadFactory("NetworkWorker"))
                : new NioEventLoopGroup(0, new NamedThreadFactory("NetworkWorker"));
        this.clientBootstrap = new Bootstrap()
                .group(workerGroup)
                .channel(epoll ? EpollSocketChannel.class : NioSocketChannel.class)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, ConfNetworkOptions.CONNECTION_TIMEOUT_MILLIS.getInt())
                .option(ChannelOption.TCP_NODELAY, ConfNetworkOptions.TCP_NODELAY.getBoolean())
                .option(ChannelOption.SO_KEEPALIVE, ConfNetworkOptions.SO_KEEPALIVE.getBoolean())
                .handler(channelInitializer());
    }

    /**
     * The node's network manager; its message handler registers the annotated handlers of the
     * program when it is first called.
     */
    public static synchronized NetworkManager instance() {
        if (null == instance) {
            // The node id is passed as a supplier rather than a value, so the codec can read it
            // after the cluster configuration is known.
            instance = new NetworkManager(new DefaultMessageHandler("io.lornelix"),
                    () -> ClusteringService.instance().nodeConfiguration().nodeId());
        }
        return instance;
    }

    private ChannelInitializer<Channel> channelInitializer() {
        // Read once per initializer, so a changed MAX_FRAME_LENGTH reaches only pipelines of
        // bootstraps built later.
        int maxFrameLength = ConfNetworkOptions.MAX_FRAME_LENGTH.getInt();
        return new ChannelInitializer<>() {
            @Override
            protected void initChannel(Channel channel) {
                // Inbound, the decoder takes a 4-byte length at offset 0 and strips it, so the
                // codec sees only the body, and a frame over maxFrameLength fails. Outbound, the
                // codec encodes first and the prepender then writes the 4-byte length. The same
                // codec and final handler instances go into every pipeline, which netty accepts
                // only for handlers marked sharable.
                channel.pipeline()
                        .addLast(new LengthFieldBasedFrameDecoder(maxFrameLength, 0, 4, 0, 4))
                        .addLast(new LengthFieldPrepender(4))
                        .addLast(messageCodec)
                        .addLast(finalHandler);
            }
        };
    }

    /**
     * Listens on the node port.
     */
    public void startListening() throws NetworkManagerException {
        startListening(ConfBaseOptions.NODE_PORT.getInt());
    }

    synchronized void startListening(int port) throws NetworkManagerException {
        // A second call fails rather than binding another server channel; serverChannel stays null
        // after a failed bind, so that case can be tried again.
        if (null != serverChannel) {
            throw new NetworkManagerException("Network manager already listening on " + serverChannel.localAddress());
        }
        Class<? extends ServerChannel> channelClass = epoll ? EpollServerSocketChannel.class : NioServerSocketChannel.class;
        // Blocks the caller until the bind succeeds or fails, so the outcome is known when this
        // method continues.
        ChannelFuture bind = new ServerBootstrap()
                .group(bossGroup, workerGroup)
                .channel(channelClass)
                .childOption(ChannelOption.TCP_NODELAY, ConfNetworkOptions.TCP_NODELAY.getBoolean())
                .childOption(ChannelOption.SO_KEEPALIVE, ConfNetworkOptions.SO_KEEPALIVE.getBoolean())
                .childHandler(channelInitializer())
                .bind(port)
                .awaitUninterruptibly();
        if (!bind.isSuccess()) {
            throw new NetworkManagerException("Cannot listen on port " + port, bind.cause());
        }
        serverChannel = bind.channel();
        LOGGER.info("Network manager listening on {} ({})", serverChannel.localAddress(), epoll ? "EPOLL" : "NIO");
    }

    /**
     * Starts a connection; the future completes when it is established or has failed.
     */
    public ChannelFuture connect(String host, int port) {
        // Does not wait; a connection not made within CONNECTION_TIMEOUT_MILLIS fails the future.
        return clientBootstrap.connect(host, port);
    }

    /**
     * Asks every other node of the cluster to reload its dynamic options.
     */
    public void broadcastReloadConfiguration() {
        // Only the entry equal to this node's own address string is skipped.
        String nodeAddress = ClusteringService.instance().nodeConfiguration().nodeAddress();
        ReloadConfigurationNotification notification = ReloadConfigurationNotification.getDefaultInstance();
        // Each send goes through NetworkService, which connects first when needed and does not
        // wait.
        ClusteringService.instance().nodeConfiguration().nodeAddresses().stream()
                .filter(address -> !address.equals(nodeAddress))
                .forEach(address -> NetworkService.instance().sendToAddress(address, notification));
    }

    /**
     * Called with the sender's node id; logs the changed options that the reload returns.
     */
    @NetMessageHandler
    public static void onReloadConfiguration(int nodeId, ReloadConfigurationNotification notification) {
        LOGGER.info("Reload of the configuration requested by node {}, changed options: {}", nodeId,
                ConfigurationService.reloadDynamicOptions());
    }
}
