package io.lornelix.server.net;

import com.google.protobuf.Message;

/**
 * A decoded message with the id of the node that sent it.
 */
public record NodeMessage(int nodeId, Message message) {
}
