/*
 * Routes every decoded message. Ping, flow-control and stream messages are handled first by fixed
 * checks. Any other message goes to the static methods that a ClassGraph scan of the given
 * packages finds at construction, keyed by the class of their last parameter. Request handlers
 * receive the master's Request, resolved from the message's request_unique_id field, and are
 * skipped when it is not found. A handler's own exception is logged and does not stop the next
 * handler.
 */
package io.lornelix.server.net.handler;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.MethodInfo;
import io.github.classgraph.ScanResult;
import io.lornelix.server.Master;
import io.lornelix.server.Request;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.DataFlowRecipientClosed;
import io.lornelix.server.net.message.DataFlowRecipientStatus;
import io.lornelix.server.net.message.PingRequest;
import io.lornelix.server.net.message.PingResponse;
import io.lornelix.server.net.ping.PingService;
import io.lornelix.server.net.stream.input.InputStreamService;
import io.lornelix.server.net.stream.output.OutputStreamService;
import io.netty.channel.ChannelHandlerContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dispatches the received messages: ping and stream messages to the network services, the others
 * to the methods annotated with {@link NetMessageHandler} or {@link RequestNetMessageHandler},
 * found in the given packages when this handler is created.
 */
public class DefaultMessageHandler implements MessageHandler {

    private static final Logger LOGGER = LogManager.getLogger(DefaultMessageHandler.class);

    /**
     * Maps a message class to its handlers in registration order, plain handlers before request
     * handlers. Filled once in the constructor and only read afterwards.
     */
    private final Map<Class<?>, List<Handler>> handlers;

    public DefaultMessageHandler(String... packages) {
        this.handlers = scan(packages);
    }

    private record Handler(Method method, boolean requestHandler) {
    }

    private static Map<Class<?>, List<Handler>> scan(String... packages) {
        Map<Class<?>, List<Handler>> handlers = new HashMap<>();
        // Visibility checks are off so that non-public classes and methods are found too. The scan
        // result is closed on return, after every Method object has been loaded.
        try (ScanResult scanResult = new ClassGraph().enableClassInfo().enableMethodInfo().enableAnnotationInfo()
                .ignoreClassVisibility().ignoreMethodVisibility()
                .acceptPackages(packages).scan()) {
            register(handlers, scanResult, NetMessageHandler.class, false);
            register(handlers, scanResult, RequestNetMessageHandler.class, true);
        }
        LOGGER.info("{} network message handlers registered", handlers.values().stream().mapToInt(List::size).sum());
        return handlers;
    }

    private static void register(Map<Class<?>, List<Handler>> handlers, ScanResult scanResult, Class<?> annotation,
                                 boolean requestHandler) {
        for (ClassInfo classInfo : scanResult.getClassesWithMethodAnnotation(annotation.getName())) {
            for (MethodInfo methodInfo : classInfo.getDeclaredMethodInfo()) {
                if (!methodInfo.hasAnnotation(annotation.getName())) {
                    continue;
                }
                Method method = methodInfo.loadClassAndGetMethod();
                Class<?>[] types = method.getParameterTypes();
                // Plain handlers take (int, message) and request handlers take (int, Request,
                // message), so the message is always the last parameter.
                int expected = requestHandler ? 3 : 2;
                if (!Modifier.isStatic(method.getModifiers()) || types.length != expected || int.class != types[0]
                        || !Message.class.isAssignableFrom(types[expected - 1])
                        || (requestHandler && Request.class != types[1])) {
                    // A method with a wrong signature is logged and skipped rather than failing
                    // the whole scan.
                    LOGGER.error("Invalid network message handler, ignored: {}", method);
                    continue;
                }
                // Needed so that non-public handlers can be invoked.
                method.setAccessible(true);
                handlers.computeIfAbsent(types[expected - 1], type -> new ArrayList<>()).add(new Handler(method, requestHandler));
            }
        }
    }

    @Override
    public void handleMessage(ChannelHandlerContext ctx, int nodeId, Message message) {
        if (message instanceof PingRequest) {
            PingRequest ping = (PingRequest) message;
            // Answered directly on the same channel, echoing the payload and sequence id that
            // PingService matches when the response comes back.
            ctx.writeAndFlush(PingResponse.newBuilder().setPayload(ping.getPayload()).setSequenceId(ping.getSequenceId()).build());
            return;
        }
        if (message instanceof PingResponse) {
            PingResponse pong = (PingResponse) message;
            PingService.instance().pingResponseReceived(pong.getPayload(), pong.getSequenceId());
            return;
        }
        if (message instanceof DataFlowRecipientStatus) {
            OutputStreamService.instance().handleRecipientStatus((DataFlowRecipientStatus) message);
            return;
        }
        if (message instanceof DataFlowRecipientClosed) {
            OutputStreamService.instance().handleRecipientClosed((DataFlowRecipientClosed) message);
            return;
        }
        // Start, self-content and end messages of data streams. Their chunks are StreamChunk
        // frames, not messages, and never reach this method.
        if (InputStreamService.instance().isStreamMessage(message)) {
            InputStreamService.instance().handleStreamMessage(ctx.channel(), nodeId, message);
            return;
        }
        // The lookup uses the exact runtime class, so a handler is reached only when its parameter
        // type is the concrete message class. Every handler of that class is called in turn.
        List<Handler> messageHandlers = handlers.get(message.getClass());
        if (null == messageHandlers) {
            LOGGER.warn("No handler for message {} from node {}", message.getDescriptorForType().getName(), nodeId);
            return;
        }
        for (Handler handler : messageHandlers) {
            invoke(handler, nodeId, message);
        }
    }

    private static void invoke(Handler handler, int nodeId, Message message) {
        try {
            if (handler.requestHandler()) {
                // Messages of a request the master no longer knows are dropped; the lookup logs
                // them.
                Request request = Master.getRequestAndLogMissing(requestId(message));
                if (null != request) {
                    handler.method().invoke(null, nodeId, request, message);
                }
            } else {
                handler.method().invoke(null, nodeId, message);
            }
        } catch (InvocationTargetException e) {
            // The handler's own exception is unwrapped and logged, so the remaining handlers still
            // run.
            LOGGER.error("Handler {} failed on message from node {}", handler.method(), nodeId, e.getCause());
        } catch (IllegalAccessException e) {
            LOGGER.error("Cannot call handler {}", handler.method(), e);
        }
    }

    private static int requestId(Message message) {
        // A request message without request_unique_id throws an IllegalArgumentException that
        // invoke does not catch. It leaves handleMessage and skips the remaining handlers.
        Descriptors.FieldDescriptor field = message.getDescriptorForType().findFieldByName("request_unique_id");
        if (null == field) {
            throw new IllegalArgumentException("No request id in message " + message.getDescriptorForType().getName());
        }
        // The cast requires a 32-bit integer field, which protobuf returns as Integer.
        return (Integer) message.getField(field);
    }
}
