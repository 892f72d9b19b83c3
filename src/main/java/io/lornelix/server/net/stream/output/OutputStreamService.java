/*
 * Keeps a registry of open NettyOutputStreams keyed by a random 64-bit stream id and routes the
 * recipients' flow reports to them. Each open method captures its request fields in two message
 * builders: one takes the stream id for a streamed transfer, the other the whole payload for a
 * self-content message. The stream later uses one of them depending on whether its data outgrew a
 * single buffer. Status and closed reports look the stream up by id and are dropped once it has
 * closed and unregistered itself.
 */
package io.lornelix.server.net.stream.output;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import io.lornelix.conf.ConfNetworkOptions;
import io.lornelix.server.net.message.DataFlowRecipientClosed;
import io.lornelix.server.net.message.DataFlowRecipientStatus;
import io.lornelix.server.net.message.SelfContentAddIndex;
import io.lornelix.server.net.message.SelfContentLoad;
import io.lornelix.server.net.message.SelfContentLoadSelect;
import io.lornelix.server.net.message.SelfContentSelect;
import io.lornelix.server.net.message.SelfContentSendRow;
import io.lornelix.server.net.message.SelfContentSynchronize;
import io.lornelix.server.net.message.StartAddIndexDataStream;
import io.lornelix.server.net.message.StartLoadDataStream;
import io.lornelix.server.net.message.StartLoadSelectDataStream;
import io.lornelix.server.net.message.StartSelectDataStream;
import io.lornelix.server.net.message.StartSendRowDataStream;
import io.lornelix.server.net.message.StartSynchronizeStream;
import io.netty.channel.Channel;

import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;
import java.util.function.LongFunction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Opens the streams of row data sent to other nodes, and hands them the recipients' flow reports.
 */
public class OutputStreamService {

    private static final Logger LOGGER = LogManager.getLogger(OutputStreamService.class);
    /**
     * Built eagerly; with the constructor private, instance() is the only way to reach it.
     */
    private static final OutputStreamService INSTANCE = new OutputStreamService();

    /**
     * A concurrent map, so open, unregister and the report handlers use it without a shared lock,
     * and putIfAbsent claims an id atomically.
     */
    private final Map<Long, NettyOutputStream> streams = new ConcurrentHashMap<>();

    private OutputStreamService() {
    }

    public static OutputStreamService instance() {
        return INSTANCE;
    }

    public OutputStream openLoadStream(Channel channel, int requestId, String path, int masterNodeId, String schemaName,
                                       String vTableName, Map<Integer, String> tableNames) {
        // The start message carries the stream id and no data; the self-content one repeats the
        // same request fields plus all the data, since no start message precedes it.
        return open(channel,
                streamId -> StartLoadDataStream.newBuilder().setStreamId(streamId).setRequestUniqueId(requestId).setPath(path)
                        .setMasterNodeId(masterNodeId).setSchemaName(schemaName).setVTableName(vTableName)
                        .putAllIndexNames(tableNames).build(),
                data -> SelfContentLoad.newBuilder().setRequestUniqueId(requestId).setPath(path).setMasterNodeId(masterNodeId)
                        .setSchemaName(schemaName).setVTableName(vTableName).putAllIndexNames(tableNames).setData(data).build());
    }

    /**
     * The same fields as a load stream without the path, under the synchronize message types.
     */
    public OutputStream openSynchronizeStream(Channel channel, int requestId, int masterNodeId, String schemaName,
                                              String vTableName, Map<Integer, String> tableNames) {
        return open(channel,
                streamId -> StartSynchronizeStream.newBuilder().setStreamId(streamId).setRequestUniqueId(requestId)
                        .setMasterNodeId(masterNodeId).setSchemaName(schemaName).setVTableName(vTableName)
                        .putAllIndexNames(tableNames).build(),
                data -> SelfContentSynchronize.newBuilder().setRequestUniqueId(requestId).setMasterNodeId(masterNodeId)
                        .setSchemaName(schemaName).setVTableName(vTableName).putAllIndexNames(tableNames).setData(data).build());
    }

    /**
     * Carries the single name of the index being filled instead of a map of index names.
     */
    public OutputStream openAddIndexStream(Channel channel, int requestId, int masterNodeId, String schemaName,
                                           String vTableName, String tableName) {
        return open(channel,
                streamId -> StartAddIndexDataStream.newBuilder().setStreamId(streamId).setRequestUniqueId(requestId)
                        .setMasterNodeId(masterNodeId).setSchemaName(schemaName).setVTableName(vTableName)
                        .setTableName(tableName).build(),
                data -> SelfContentAddIndex.newBuilder().setRequestUniqueId(requestId).setMasterNodeId(masterNodeId)
                        .setSchemaName(schemaName).setVTableName(vTableName).setTableName(tableName).setData(data).build());
    }

    /**
     * Rows of a select sent back to the master; merge marks group-by rows that the master merges.
     */
    public OutputStream openSelectStream(Channel channel, int requestId, int subRequestId, boolean merge) {
        // The merge flag is set in both forms, so the master gets it whichever one arrives.
        return open(channel,
                streamId -> StartSelectDataStream.newBuilder().setStreamId(streamId).setRequestUniqueId(requestId)
                        .setSubRequestId(subRequestId).setMerge(merge).build(),
                data -> SelfContentSelect.newBuilder().setRequestUniqueId(requestId).setSubRequestId(subRequestId)
                        .setMerge(merge).setData(data).build());
    }

    /**
     * Rows of a sub-request sent by the master to a node.
     */
    public OutputStream openSendRowStream(Channel channel, int requestId, int subRequestId, int masterNodeId) {
        // The master node id travels in both forms along with the request and sub-request ids.
        return open(channel,
                streamId -> StartSendRowDataStream.newBuilder().setStreamId(streamId).setRequestUniqueId(requestId)
                        .setSubRequestId(subRequestId).setMasterNodeId(masterNodeId).build(),
                data -> SelfContentSendRow.newBuilder().setRequestUniqueId(requestId).setSubRequestId(subRequestId)
                        .setMasterNodeId(masterNodeId).setData(data).build());
    }

    /**
     * Rows of a LOAD ... SELECT sent by the master to the node that loads them.
     */
    public OutputStream openLoadSelectStream(Channel channel, int requestId, int masterNodeId, String user,
                                             String schemaName, String vTableName) {
        // The user is carried to the loading node in both forms.
        return open(channel,
                streamId -> StartLoadSelectDataStream.newBuilder().setStreamId(streamId).setRequestUniqueId(requestId)
                        .setMasterNodeId(masterNodeId).setUser(user).setSchemaName(schemaName).setVTableName(vTableName)
                        .build(),
                data -> SelfContentLoadSelect.newBuilder().setRequestUniqueId(requestId).setMasterNodeId(masterNodeId)
                        .setUser(user).setSchemaName(schemaName).setVTableName(vTableName).setData(data).build());
    }

    private OutputStream open(Channel channel, LongFunction<Message> startMessage, Function<ByteString, Message> selfContentMessage) {
        long streamId;
        NettyOutputStream stream;
        do {
            // A random id; the loop retries until putIfAbsent finds it unused, so two registered
            // streams never share an id.
            streamId = ThreadLocalRandom.current().nextLong();
            // Buffer size, window and timeout are read from the configuration on each open, so a
            // change applies to streams opened afterwards.
            stream = new NettyOutputStream(this, streamId, channel, startMessage, selfContentMessage,
                    ConfNetworkOptions.OUTPUT_STREAM_BUFFER_SIZE.getInt(), ConfNetworkOptions.STREAM_WINDOW_SIZE.getLong(),
                    ConfNetworkOptions.OUTPUT_STREAM_TIMEOUT_MS.getLong());
        } while (null != streams.putIfAbsent(streamId, stream));
        LOGGER.trace("Open output-stream {} on channel {}", streamId, channel);
        return stream;
    }

    /**
     * Called from the stream's close, on success or failure.
     */
    void unregister(NettyOutputStream stream) {
        streams.remove(stream.streamId());
    }

    public void handleRecipientStatus(DataFlowRecipientStatus status) {
        NettyOutputStream stream = streams.get(status.getStreamId());
        if (null != stream) {
            // The consumed count is a running total; the stream keeps the highest it has seen and
            // wakes a blocked sender.
            stream.consumed(status.getConsumedBytes());
        }
    }

    public void handleRecipientClosed(DataFlowRecipientClosed closed) {
        NettyOutputStream stream = streams.get(closed.getStreamId());
        if (null != stream) {
            LOGGER.debug("Recipient closed stream {}: {}", closed.getStreamId(), closed.getErrorMessage());
            // Wakes any sender blocked on the window, so its next check fails with the recipient's
            // message.
            stream.recipientClosed(closed.getErrorMessage());
        }
    }
}
