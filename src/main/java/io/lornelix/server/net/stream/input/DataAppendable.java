package io.lornelix.server.net.stream.input;

import io.netty.buffer.ByteBuf;

/**
 * Receives the data of a stream as it arrives. appendData takes ownership of the buffer.
 */
interface DataAppendable {

    void appendData(ByteBuf byteBuf);

    void noMoreData();
}
