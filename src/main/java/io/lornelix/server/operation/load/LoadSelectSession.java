package io.lornelix.server.operation.load;

import io.lornelix.Field;
import io.lornelix.VTable;
import io.lornelix.file.IO;
import io.lornelix.server.Client;
import io.lornelix.server.Cluster;
import io.lornelix.server.net.ChannelsManager;
import io.lornelix.server.net.stream.output.OutputStreamService;
import io.lornelix.util.NamedThreadFactory;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Streams the rows of a SELECT to every running node, spread in turn, for a LOAD from a query.
 * Each node loads its stream as one load and answers the master as a file load does. Rows are
 * written as a leading byte, the column count, then each value as text (null as \N).
 */
class LoadSelectSession implements AutoCloseable {

    private static final ExecutorService LOCAL_POOL = Executors.newCachedThreadPool(new NamedThreadFactory("LoadSelectLocal"));
    private static final String NULL_TEXT = "\\N";

    private final List<DataOutputStream> streams = new ArrayList<>();
    private final List<Future<?>> localLoads = new ArrayList<>();
    private final Field.Type[] types;
    private int next;

    LoadSelectSession(int uniqueId, String user, VTable vTable, Field.Type[] types) throws IOException {
        this.types = types;
        int masterNodeId = Client.get().getNodeIdentifier();
        String schemaName = vTable.getSchema().getName();
        String vTableName = vTable.getName();
        int nodeCount = Cluster.getInstance().getNodes().getRunningNodeCount();
        try {
            for (int nodeId = 0; nodeId < nodeCount; nodeId++) {
                OutputStream outputStream;
                if (nodeId == masterNodeId) {
                    outputStream = openLocalStream(masterNodeId, uniqueId, user, schemaName, vTableName);
                } else {
                    outputStream = OutputStreamService.instance().openLoadSelectStream(
                            ChannelsManager.instance().getNodeChannel(nodeId), uniqueId, masterNodeId, user, schemaName, vTableName);
                }
                streams.add(new DataOutputStream(new BufferedOutputStream(outputStream)));
            }
        } catch (IOException | RuntimeException e) {
            // The streams opened so far are ended, so that their loads, and the local one on its
            // pipe, do not wait for rows that never come.
            try {
                close();
            } catch (IOException closeError) {
                e.addSuppressed(closeError);
            }
            throw e;
        }
    }

    /**
     * The node of the master reads its share through a pipe, on a thread of its own.
     */
    private OutputStream openLocalStream(int masterNodeId, int uniqueId, String user, String schemaName, String vTableName)
            throws IOException {
        PipedInputStream inputStream = new PipedInputStream(64 * 1024);
        PipedOutputStream outputStream = new PipedOutputStream(inputStream);
        localLoads.add(LOCAL_POOL.submit(() -> {
            LoadNodeOperation.executeLoadSelect(masterNodeId, uniqueId, user, schemaName, vTableName, inputStream);
            return null;
        }));
        return outputStream;
    }

    void send(List<Object[]> rows) throws IOException {
        for (Object[] row : rows) {
            DataOutputStream out = streams.get(next);
            next = (next + 1) % streams.size();
            out.write(1);
            out.writeInt(row.length);
            for (int i = 0; i < row.length; i++) {
                IO.save(out, toText(row[i], i));
            }
        }
    }

    private String toText(Object value, int column) {
        if (value == null) {
            return NULL_TEXT;
        }
        if (value instanceof Boolean && types != null && column < types.length && types[column] != Field.Type.STRING) {
            return ((Boolean) value) ? "1" : "0";
        }
        return value.toString();
    }

    /**
     * One load per node stream.
     */
    int sessionsCount() {
        return streams.size();
    }

    /**
     * Ends every stream, then waits for the local share to be read.
     */
    @Override
    public void close() throws IOException {
        IOException error = null;
        for (DataOutputStream stream : streams) {
            try {
                stream.close();
            } catch (IOException e) {
                error = e;
            }
        }
        for (Future<?> localLoad : localLoads) {
            try {
                localLoad.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException(e);
            } catch (ExecutionException e) {
                error = new IOException("Local load from select failed", e.getCause());
            }
        }
        if (error != null) {
            throw error;
        }
    }
}
