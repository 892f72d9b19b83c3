/*
 * Turns each stream-opening message into a consumer and runs it on a cached thread pool. A Start
 * message opens a flow-controlled stream, as follows. An IncomingStream is registered under the
 * stream's id, and handleStreamChunk appends the chunk frames to it. EndDataStream marks its end,
 * and the sender is told when the consumer stops before that end. A SelfContent message carries
 * all its data in its data field and is consumed from there, with no registration. The Start and
 * SelfContent forms of each operation map to the same consumer.
 */
package io.lornelix.server.net.stream.input;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import io.lornelix.conf.ConfNetworkOptions;
import io.lornelix.server.Client;
import io.lornelix.server.Master;
import io.lornelix.server.NodeServer;
import io.lornelix.server.Request;
import io.lornelix.server.net.codec.StreamChunk;
import io.lornelix.server.net.message.DataFlowRecipientClosed;
import io.lornelix.server.net.message.EndDataStream;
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
import io.lornelix.server.operation.load.LoadNodeOperation;
import io.lornelix.server.operation.load.LoadStreamProcessor;
import io.lornelix.server.operation.select.SelectMasterOperation;
import io.lornelix.server.operation.synchronize.stream.SynchronizeStreamProcessor;
import io.lornelix.util.NamedThreadFactory;
import io.netty.channel.Channel;
import io.netty.util.ReferenceCountUtil;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Receives the streams of row data that other nodes send, and runs the consumer of each one on its
 * own thread: load, synchronize and add-index inserts, select results, sub-request rows and the
 * rows of a LOAD ... SELECT.
 */
public class InputStreamService {

    private static final Logger LOGGER = LogManager.getLogger(InputStreamService.class);
    private static final InputStreamService INSTANCE = new InputStreamService();

    /**
     * A cached pool gives every stream its own thread and reuses idle ones, with no bound on how
     * many run at once.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory("InputStreamService"));
    /**
     * Maps a stream id to the stream being consumed. An entry lives from its start message until
     * its consumer returns; network threads add entries and consumer threads remove them.
     */
    private final Map<Long, IncomingStream> streams = new ConcurrentHashMap<>();

    private InputStreamService() {
    }

    public static InputStreamService instance() {
        return INSTANCE;
    }

    /**
     * Unlike Runnable, a consumer may throw checked exceptions; consume logs them.
     */
    @FunctionalInterface
    interface StreamConsumer {
        void consume(InputStream inputStream) throws Exception;
    }

    public boolean isStreamMessage(Message message) {
        // Only the null check matters here, so -1 stands in for the node id. Building a consumer
        // only creates objects and runs none of the stream work.
        return message instanceof EndDataStream || null != consumer(-1, message);
    }

    /**
     * Handles a start, self-content or end message of a stream sent by nodeId on channel.
     */
    public void handleStreamMessage(Channel channel, int nodeId, Message message) {
        if (message instanceof EndDataStream) {
            // An end message for an unknown or already finished stream is ignored.
            IncomingStream stream = streams.get(((EndDataStream) message).getStreamId());
            if (null != stream) {
                stream.input().noMoreData();
            }
            return;
        }
        StreamConsumer consumer = consumer(nodeId, message);
        long streamId = startStreamId(message);
        // Self-content messages have no stream id. Their data field is read from memory, with no
        // flow control and no entry in streams.
        if (Long.MIN_VALUE == streamId) {
            ByteString data = (ByteString) message.getField(message.getDescriptorForType().findFieldByName("data"));
            executor.execute(() -> consume(consumer, data.newInput(), message));
            return;
        }
        IncomingStream stream = new IncomingStream(streamId, channel,
                new NettyInputStream(ConfNetworkOptions.INPUT_STREAM_TIMEOUT_MS.getLong()),
                ConfNetworkOptions.STREAM_WINDOW_SIZE.getLong());
        // Registered before the task is submitted, so chunks that arrive before the consumer
        // thread starts are appended rather than dropped.
        streams.put(streamId, stream);
        executor.execute(() -> {
            try {
                // consume catches the consumer's exceptions, so the cleanup below runs after every
                // stream.
                consume(consumer, stream, message);
            } finally {
                // Removed first, so that later chunks for this id are released by
                // handleStreamChunk instead of being appended.
                streams.remove(streamId);
                // When the consumer returned before reading the end marker, the sender is told so.
                // Nothing is sent once the channel is inactive.
                if (!stream.endReached() && channel.isActive()) {
                    channel.writeAndFlush(DataFlowRecipientClosed.newBuilder().setStreamId(streamId)
                            .setErrorMessage("Stream not consumed to its end").build());
                }
                stream.input().close();
            }
        });
    }

    public void handleStreamChunk(StreamChunk streamChunk) {
        IncomingStream stream = streams.get(streamChunk.streamId());
        if (null != stream) {
            // appendData takes ownership of the chunk's buffer, so it is not released here.
            stream.input().appendData(streamChunk.content());
        } else {
            LOGGER.debug("No input-stream {}, chunk dropped", streamChunk.streamId());
            // The chunk's stream is unknown, for example because its consumer has already
            // finished. The chunk is released here since nothing else owns it.
            ReferenceCountUtil.release(streamChunk);
        }
    }

    private static void consume(StreamConsumer consumer, InputStream inputStream, Message message) {
        try {
            consumer.consume(inputStream);
        } catch (Exception e) {
            LOGGER.error("Failed to process stream {}", message.getDescriptorForType().getName(), e);
        }
    }

    private static long startStreamId(Message message) {
        // A message counts as a stream start when its type name begins with Start; the cast needs
        // stream_id to be a 64-bit field. Long.MIN_VALUE marks a self-content message.
        return message.getDescriptorForType().getName().startsWith("Start")
                ? (long) message.getField(message.getDescriptorForType().findFieldByName("stream_id"))
                : Long.MIN_VALUE;
    }

    /**
     * The consumer of the stream that the message opens, or null when it opens none.
     */
    private static StreamConsumer consumer(int nodeId, Message message) {
        if (message instanceof StartLoadDataStream) {
            StartLoadDataStream m = (StartLoadDataStream) message;
            return load(m.getRequestUniqueId(), m.getPath(), m.getMasterNodeId(), m.getSchemaName(), m.getVTableName(), m.getIndexNamesMap());
        } else if (message instanceof SelfContentLoad) {
            SelfContentLoad m = (SelfContentLoad) message;
            return load(m.getRequestUniqueId(), m.getPath(), m.getMasterNodeId(), m.getSchemaName(), m.getVTableName(), m.getIndexNamesMap());
        } else if (message instanceof StartSynchronizeStream) {
            StartSynchronizeStream m = (StartSynchronizeStream) message;
            return synchronize(m.getRequestUniqueId(), m.getMasterNodeId(), m.getSchemaName(), m.getVTableName(), m.getIndexNamesMap());
        } else if (message instanceof SelfContentSynchronize) {
            SelfContentSynchronize m = (SelfContentSynchronize) message;
            return synchronize(m.getRequestUniqueId(), m.getMasterNodeId(), m.getSchemaName(), m.getVTableName(), m.getIndexNamesMap());
        } else if (message instanceof StartAddIndexDataStream) {
            StartAddIndexDataStream m = (StartAddIndexDataStream) message;
            return new AddIndexStreamProcessor(m.getRequestUniqueId(), m.getMasterNodeId(), m.getSchemaName(), m.getVTableName(), m.getTableName())::processStream;
        } else if (message instanceof SelfContentAddIndex) {
            SelfContentAddIndex m = (SelfContentAddIndex) message;
            return new AddIndexStreamProcessor(m.getRequestUniqueId(), m.getMasterNodeId(), m.getSchemaName(), m.getVTableName(), m.getTableName())::processStream;
        } else if (message instanceof StartSelectDataStream) {
            StartSelectDataStream m = (StartSelectDataStream) message;
            // nodeId is the node that sent the stream; it is used for merging and in error
            // reports.
            return select(nodeId, m.getRequestUniqueId(), m.getSubRequestId(), m.getMerge());
        } else if (message instanceof SelfContentSelect) {
            SelfContentSelect m = (SelfContentSelect) message;
            return select(nodeId, m.getRequestUniqueId(), m.getSubRequestId(), m.getMerge());
        } else if (message instanceof StartSendRowDataStream) {
            StartSendRowDataStream m = (StartSendRowDataStream) message;
            return sendRow(m.getMasterNodeId(), m.getRequestUniqueId(), m.getSubRequestId());
        } else if (message instanceof SelfContentSendRow) {
            SelfContentSendRow m = (SelfContentSendRow) message;
            return sendRow(m.getMasterNodeId(), m.getRequestUniqueId(), m.getSubRequestId());
        } else if (message instanceof StartLoadSelectDataStream) {
            StartLoadSelectDataStream m = (StartLoadSelectDataStream) message;
            return in -> LoadNodeOperation.executeLoadSelect(m.getMasterNodeId(), m.getRequestUniqueId(), m.getUser(), m.getSchemaName(), m.getVTableName(), in);
        } else if (message instanceof SelfContentLoadSelect) {
            SelfContentLoadSelect m = (SelfContentLoadSelect) message;
            return in -> LoadNodeOperation.executeLoadSelect(m.getMasterNodeId(), m.getRequestUniqueId(), m.getUser(), m.getSchemaName(), m.getVTableName(), in);
        }
        return null;
    }

    private static StreamConsumer load(int requestId, String path, int masterNodeId, String schemaName, String vTableName, Map<Integer, String> indexNames) {
        return in -> {
            // The processor is created on the consumer thread when the stream is consumed.
            // Processing failures are logged and then passed to handleError.
            LoadStreamProcessor processor = new LoadStreamProcessor(requestId, path, masterNodeId, schemaName, vTableName, indexNames);
            try {
                processor.processStream(in);
            } catch (Exception e) {
                LOGGER.error("Failed to insert the rows of request {} ({})", requestId, path, e);
                processor.handleError(e);
            }
        };
    }

    private static StreamConsumer synchronize(int requestId, int masterNodeId, String schemaName, String vTableName, Map<Integer, String> indexNames) {
        return in -> {
            SynchronizeStreamProcessor processor = new SynchronizeStreamProcessor(requestId, masterNodeId, schemaName, vTableName, indexNames);
            try {
                processor.processStream(in);
            } catch (Exception e) {
                LOGGER.error("Failed to insert the synchronized rows of request {}", requestId, e);
                processor.handleError(e);
            }
        };
    }

    private static StreamConsumer select(int nodeId, int requestId, int subRequestId, boolean merge) {
        return in -> {
            try {
                if (merge) {
                    // Merged results go to processSelectMergeResult, which also needs the sender's
                    // node id.
                    SelectMasterOperation.processSelectMergeResult(nodeId, requestId, subRequestId, in);
                } else {
                    SelectMasterOperation.processSelectResult(requestId, subRequestId, in);
                }
            } catch (Exception e) {
                LOGGER.error("Failed to read the select result of request {}:{} from node {}", requestId, subRequestId, nodeId, e);
                // The request may have finished meanwhile, so the error is set only while the
                // master still knows it.
                Request request = Master.getRequest(requestId);
                if (null != request) {
                    request.setError("Failed to read the result of node " + nodeId + ": " + e.getMessage());
                }
            }
        };
    }

    private static StreamConsumer sendRow(int masterNodeId, int requestId, int subRequestId) {
        // Rows are read through a DataInputStream; any exception reaches consume and is only
        // logged.
        return in -> NodeServer.executeSendRow(new DataInputStream(in), masterNodeId, Client.get().getNodeIdentifier(), requestId, subRequestId);
    }
}
