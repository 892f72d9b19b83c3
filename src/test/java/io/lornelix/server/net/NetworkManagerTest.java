package io.lornelix.server.net;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.lornelix.server.net.message.PingRequest;
import io.lornelix.server.net.message.PingResponse;
import io.netty.channel.Channel;

import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class NetworkManagerTest {

    @Test
    void messageToAnotherManagerGetsItsResponse() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        NetworkManager server = new NetworkManager((ctx, nodeId, message) -> {
            PingRequest ping = (PingRequest) message;
            ctx.writeAndFlush(PingResponse.newBuilder().setPayload(ping.getPayload() + " from " + nodeId)
                    .setSequenceId(ping.getSequenceId() + 1).build());
        }, () -> 7);
        CompletableFuture<NodeMessage> answer = new CompletableFuture<>();
        NetworkManager client = new NetworkManager((ctx, nodeId, message) -> answer.complete(new NodeMessage(nodeId, message)), () -> 3);
        server.startListening(port);
        Channel channel = client.connect("localhost", port).sync().channel();
        NetworkService.instance().send(channel, PingRequest.newBuilder().setPayload("hello").setSequenceId(41).build());

        NodeMessage response = answer.get(10, TimeUnit.SECONDS);
        assertEquals(7, response.nodeId());
        assertEquals(PingResponse.newBuilder().setPayload("hello from 3").setSequenceId(42).build(), response.message());
        assertEquals(7, ChannelHelper.getNodeId(channel).orElse(-1));
    }
}
