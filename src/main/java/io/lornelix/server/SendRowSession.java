package io.lornelix.server;

import io.lornelix.collection.Constants;
import io.lornelix.server.net.ChannelsManager;
import io.lornelix.server.net.stream.output.OutputStreamService;
import io.lornelix.tree.SQL;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * Master side stream of the rows of a sub-query to the nodes that join them: one stream per node,
 * opened on first use; closing the session ends the streams, which tells the nodes that the
 * sub-query is complete.
 */
public class SendRowSession implements Closeable {

    private final int requestId;
    private final int subRequestId;
    private final SQL.Type[] types;
    private final Map<Integer, OutputStream> streams = new TreeMap<>();

    public SendRowSession(int requestId, int subRequestId, SQL.Type[] types) {
        this.requestId = requestId;
        this.subRequestId = subRequestId;
        this.types = types;
    }

    synchronized void open(int nodeId) throws IOException {
        if (!streams.containsKey(nodeId)) {
            int masterNodeId = Cluster.getInstance().getHost().getNodeIdentifier();
            OutputStream stream = OutputStreamService.instance().openSendRowStream(
                    ChannelsManager.instance().getNodeChannel(nodeId), requestId, subRequestId, masterNodeId);
            if (stream == null) {
                throw new IOException("Cannot open the send-row stream of request " + requestId + ":" + subRequestId + " to node " + nodeId);
            }
            streams.put(nodeId, stream);
        }
    }

    /**
     * Sends one row to a node: a byte 1, then each column, strings ended by a 0 byte, numbers on
     * 8 bytes. A row without its masked group-by columns is shorter than the types, which the
     * master has moved to the front (SelectResultComputer), and the node skips those columns.
     */
    synchronized void send(int nodeId, Object[] row) throws IOException {
        open(nodeId);
        streams.get(nodeId).write(encode(row));
    }

    byte[] encode(Object[] row) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(64);
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.write(1);
            for (int i = 0; i < Math.min(types.length, row.length); i++) {
                Object value = row[i];
                switch (types[i]) {
                    case STRING:
                        out.write((value == null ? Constants.NULL_STRING : value.toString()).getBytes(StandardCharsets.UTF_8));
                        out.write(0);
                        break;
                    case DOUBLE:
                        out.writeDouble(value instanceof Number ? ((Number) value).doubleValue() : Constants.NULL_DOUBLE);
                        break;
                    default:
                        out.writeLong(toLong(value));
                }
            }
        }
        return bytes.toByteArray();
    }

    private static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof java.util.Date) {
            return ((java.util.Date) value).getTime();
        }
        return Constants.NULL_LONG;
    }

    @Override
    public synchronized void close() throws IOException {
        IOException failure = null;
        for (OutputStream stream : streams.values()) {
            try {
                stream.close();
            } catch (IOException e) {
                failure = failure == null ? e : failure;
            }
        }
        streams.clear();
        if (failure != null) {
            throw failure;
        }
    }
}
