package io.lornelix.server.net.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.TruncateRequest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class DefaultMessageHandlerTest {

    private static final List<String> RECEIVED = new CopyOnWriteArrayList<>();

    @NetMessageHandler
    public static void onTruncate(int nodeId, TruncateRequest request) {
        RECEIVED.add(nodeId + ":" + request.getVTableName());
    }

    @NetMessageHandler
    public static void notAHandler(TruncateRequest request) {
        RECEIVED.add("wrong signature");
    }

    @Test
    void annotatedMethodsReceiveTheirMessages() {
        DefaultMessageHandler handler = new DefaultMessageHandler("io.lornelix.server.net.handler");
        handler.handleMessage(null, 2, TruncateRequest.newBuilder().setRequestUniqueId(1).setVTableName("t").build());
        assertEquals(List.of("2:t"), RECEIVED);
    }
}
