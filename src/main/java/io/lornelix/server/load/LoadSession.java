/*
 * Fans each row of a virtual table out to every underlying table as asynchronous InsertManager
 * tasks, which a latch counts. InsertRowsHelper is given this object as its output, so the rows it
 * produces come back through sendInsert. sendInsert routes each one to the NodeSession of the
 * target node and bumps that node's submitted-insert counter. Node sessions are fixed at
 * construction: local for this node, remote streams otherwise. The expected order is insertRow
 * calls, then waitForAllInsertRowTasks, then close.
 */
package io.lornelix.server.load;

import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.ValueConverter;
import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.joins.InsertRowFunction;
import io.lornelix.joins.PreJoinSession;
import io.lornelix.server.Client;
import io.lornelix.server.Cluster;
import io.lornelix.server.InsertManager;
import io.lornelix.server.InsertRowsHelper;
import io.lornelix.server.net.ChannelsManager;
import io.lornelix.server.net.stream.output.OutputStreamService;
import io.lornelix.util.TaskCompletionLatch;
import io.netty.channel.Channel;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;

class LoadSession implements InsertRowsHelper.InsertRowsOutput, InsertRowFunction {

    /**
     * Created with this session as its output, so the helper's inserts call back into sendInsert
     * and doInsert below.
     */
    private final InsertRowsHelper insertRowsHelper = new InsertRowsHelper(this);

    /**
     * Counts queued table-insert tasks that have not yet finished; waitForAllInsertRowTasks polls
     * it.
     */
    private final TaskCompletionLatch insertRowTaskLatch = new TaskCompletionLatch();

    private final DataLoader dataLoader;

    private final List<Table> tables;

    /**
     * Position of each table in vTable.getTables(), mapped to its name; tableIds holds the
     * inverse.
     */
    private final Map<Integer, String> tableNames;

    private final Map<String, Integer> tableIds;

    private final boolean useCachedValueConverter;

    /**
     * Keyed by node ids 0 through the running-node count at construction minus one. Nodes that
     * start later get no session.
     */
    private final Map<Integer, NodeSession> nodeSessions;

    /**
     * Same keys as nodeSessions. Each counter is incremented once per insert handed to that node's
     * session.
     */
    private final Map<Integer, AtomicLong> submittedInsertCounters;

    /**
     * Creates load session in pre-join context.
     */
    LoadSession(DataLoader dataLoader, VTable vTable) {
        this.dataLoader = dataLoader;
        this.tables = new ArrayList<>(vTable.getTables());
        this.tableNames = buildTableNameMap(tables);
        // Collectors.toMap throws IllegalStateException on duplicate keys, so two tables with the
        // same name make construction fail.
        this.tableIds = tableNames.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));

        // Use a cached value converter per row when there are many tables
        this.useCachedValueConverter = 5 <= tables.size();
        this.nodeSessions = buildNodeSessionMap(dataLoader.getUniqueId(), vTable);
        this.submittedInsertCounters = buildSubmittedInsertCountersMap();
    }

    private static Map<Integer, String> buildTableNameMap(Collection<Table> tables) {
        Map<Integer, String> map = new HashMap<>();
        int i = 0;
        for (Table table : tables) {
            map.put(i++, table.getName());
        }
        return map;
    }

    private Map<Integer, NodeSession> buildNodeSessionMap(int requestId, VTable vTable) {
        final String schemaName = vTable.getSchema().getName();
        final String vtableName = vTable.getName();

        Map<Integer, NodeSession> map = new HashMap<>();

        for (int nodeId = 0; Cluster.getInstance().getNodes().getRunningNodeCount() > nodeId; nodeId++) {
            NodeSession session = createNodeSession(nodeId, schemaName, vtableName, requestId);
            map.put(nodeId, session);
        }
        return map;
    }

    private static Map<Integer, AtomicLong> buildSubmittedInsertCountersMap() {
        Map<Integer, AtomicLong> map = new HashMap<>();
        for (int nodeId = 0; Cluster.getInstance().getNodes().getRunningNodeCount() > nodeId; nodeId++) {
            map.put(nodeId, new AtomicLong());
        }
        return map;
    }

    Map<Integer, AtomicLong> submittedInsertCounters() {
        return submittedInsertCounters;
    }

    /**
     * Load data in pre-join context.
     */
    void insertRow(
            final PreJoinSession preJoinSession,
            final VTable vTable,
            final Object[] row,
            final int requestId,
            final Client.LineInsertContext ctx
    ) throws Exception {
        // Rethrows a failure already recorded in the context before more tasks are queued for this
        // row.
        ctx.checkException();
        // Chosen once per row, so every table task for this row uses the same converter instance.
        ValueConverter valueConverter = retrieveValueConverter(ctx);
        for (Table table : tables) {
            insertTableRow(preJoinSession, vTable, table, row, requestId, valueConverter);
        }
    }

    private void insertTableRow(PreJoinSession preJoinSession, VTable vTable, Table table, Object[] row, int requestId, ValueConverter valueConverter) throws InterruptedException {
        // The pending count goes up before the task is queued, so a concurrent wait cannot see
        // zero while this task is still to run. The decrement in finally releases the count even
        // when the insert throws.
        insertRowTaskLatch.incrementPendingTask();
        InsertManager.execute(() -> {
            try {
                // Once the loader is no longer alive, queued tasks skip the insert but still
                // decrement the latch. Insert failures are passed to dataLoader.doError instead of
                // escaping the executor.
                if (dataLoader.isAlive()) {
                    try {
                        // Each call inserts this table's slice of the row with a row count of 1.
                        insertRowsHelper.insertRow(preJoinSession, vTable, table, table.extractLine(row), 1, requestId, valueConverter);
                    } catch (Exception e) {
                        dataLoader.doError(e);
                    }
                }
            } finally {
                insertRowTaskLatch.decrementPendingTask();
            }
        });
    }

    @Override
    public void sendInsert(VTable vtable, Table table, Object[] aggregates, Object[] countDistinct, long nbRows, int requestId, ValueConverter valueConverter, Object[] dims, Object[] values, int iPart, int iNode, boolean isMap) throws IOException {
        String tableName = table.getName();
        // The table must belong to this virtual table: its name is looked up in tableIds and
        // unboxed to an int.
        int tableId = tableIds.get(tableName);
        nodeSessions.get(iNode).sendInsert(iPart, table, tableId, dims, values, aggregates, countDistinct, nbRows);
        // Counted only after the session call returns, so a send that throws IOException is not
        // counted.
        submittedInsertCounters.get(iNode).incrementAndGet();
    }

    /**
     * Creates a local session for this node, a remote session otherwise.
     */
    private NodeSession createNodeSession(int nodeId, String schema, String vtable, int requestId) {
        int masterNodeId = dataLoader.getMasterNodeId();
        String path = dataLoader.getContext().getPath();
        // The current client's own node gets a LocalNodeSession that inserts directly; every other
        // node gets network streams.
        if (nodeId == Client.get().getNodeIdentifier()) {
            return new LocalNodeSession(requestId, masterNodeId, path);
        }
        return createRemoteNodeSession(nodeId, schema, vtable, requestId, masterNodeId, path);
    }

    private NodeSession createRemoteNodeSession(int nodeId, String schema, String vtable, int requestId, int masterNodeId, String path) {
        // Parallelism is cores per table. With 16 cores and 4 tables it is 4, so 16 remote
        // sessions (one per core) are multiplexed. With 8 cores and 5 tables it is 1, so a single
        // stream is used.
        int coreCount = ConfBaseOptions.CORES.getInt();
        int indexCount = tables.size();
        int parallelism = coreCount / indexCount;
        // At most one core per index: a single stream to the node is enough
        if (1 >= parallelism) {
            return createSingleRemoteNodeSession(nodeId, schema, vtable, requestId, masterNodeId, path);
        }
        NodeSession[] sessions = new NodeSession[coreCount];
        for (int i = 0; coreCount > i; i++) {
            sessions[i] = createSingleRemoteNodeSession(nodeId, schema, vtable, requestId, masterNodeId, path);
        }
        return new MultiplexNodeSession(sessions);
    }

    private NodeSession createSingleRemoteNodeSession(int nodeId, String schema, String vtable, int requestId, int masterNodeId, String path) {
        Channel channel = ChannelsManager.instance().getNodeChannel(nodeId);
        // Each session opens its own load stream on the node's channel and passes along the
        // index-to-table-name map.
        OutputStream outputStream = OutputStreamService.instance().openLoadStream(channel, requestId, path, masterNodeId, schema, vtable, tableNames);
        return new RemoteNodeSession(outputStream);
    }

    void waitForAllInsertRowTasks() throws InterruptedException {
        while (dataLoader.isAlive() && !insertRowTaskLatch.awaitAllCompleted(100)) ;
    }

    private ValueConverter retrieveValueConverter(Client.LineInsertContext context) {
        if (useCachedValueConverter) {
            return context.getConverter().cloneAsCached();
        }
        return context.getConverter();
    }

    void close() {
        // closeQuietly swallows IOException, so one failing session does not stop the others from
        // closing; closing a local session also sends its summary.
        nodeSessions.values().forEach(IOUtils::closeQuietly);
    }

    /**
     * Destination for the inserts bound for one node; close ends that node's part of the load.
     */
    interface NodeSession extends Closeable {

        void sendInsert(int iPart, Table table, int tableId, Object[] dims,
                        Object[] values, Object[] aggregates, Object[] countDistinct, long nbRows) throws IOException;
    }

    @Override
    public void doInsert(VTable vtable, Table table, Object[] row, Object[] aggregates, Object[] countDistinct, int requestId, ValueConverter valueConverter) throws IOException {
        // Delegates straight back to the helper, which owns the insert logic.
        insertRowsHelper.doInsert(vtable, table, row, aggregates, countDistinct, requestId, valueConverter);
    }

}
