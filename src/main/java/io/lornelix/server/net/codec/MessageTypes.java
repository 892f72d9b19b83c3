/*
 * Gives each top-level message type of LornelixProto an id equal to its position in the proto
 * file. It keeps an array from id to parser and a map from descriptor to id. Both are built once,
 * when the class loads, and a generated class that cannot be loaded makes that fail with
 * IllegalStateException.
 */
package io.lornelix.server.net.codec;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;

import io.lornelix.server.net.message.LornelixProto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Numbers the message types of LornelixProto by their place in the file, the same on every node
 * that runs the same build.
 */
final class MessageTypes {

    private static final MessageTypes INSTANCE = new MessageTypes();

    private final Parser<?>[] parsers;
    private final Map<Descriptors.Descriptor, Integer> typeIds = new HashMap<>();

    private MessageTypes() {
        List<Descriptors.Descriptor> types = LornelixProto.getDescriptor().getMessageTypes();
        parsers = new Parser<?>[types.size()];
        for (int i = 0; i < types.size(); i++) {
            Descriptors.Descriptor descriptor = types.get(i);
            typeIds.put(descriptor, i);
            try {
                // Loads the generated class named after the message in the file's java_package,
                // then takes the parser from its default instance.
                Class<?> type = Class.forName(descriptor.getFile().getOptions().getJavaPackage() + '.' + descriptor.getName());
                parsers[i] = ((Message) type.getMethod("getDefaultInstance").invoke(null)).getParserForType();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot load message type " + descriptor.getFullName(), e);
            }
        }
    }

    static MessageTypes instance() {
        return INSTANCE;
    }

    int typeId(Message message) {
        Integer typeId = typeIds.get(message.getDescriptorForType());
        if (null == typeId) {
            throw new IllegalArgumentException("Not a network message: " + message.getDescriptorForType().getFullName());
        }
        return typeId;
    }

    Parser<?> parser(int typeId) {
        // Ids arrive from the wire: with 20 types, 0 to 19 are valid, while 20 or -1 throw.
        if (typeId < 0 || typeId >= parsers.length) {
            throw new IllegalArgumentException("Unknown message type: " + typeId);
        }
        return parsers[typeId];
    }
}
