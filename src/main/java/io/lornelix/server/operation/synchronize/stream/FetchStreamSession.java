/*
 * Holds the state of one stream fetch, routing converted rows to the nodes that store them.
 * insertRow splits each source row across the VTable's tables and queues one task per table on
 * InsertManager, counted by a latch. Each task runs InsertRowsHelper, built with this session as
 * its output, and sendInsert lazily opens one NodeSession per target node and counts submitted
 * inserts per node. A local session serves this node and a synchronize output stream serves any
 * other. Task errors are stored in the shared FetchStreamResult and rethrown by insertRow and
 * waitForAllInsertRowTasks; close closes every node session opened.
 */
package io.lornelix.server.operation.synchronize.stream;

import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.ValueConverter;
import io.lornelix.joins.InsertRowFunction;
import io.lornelix.joins.PreJoinSession;
import io.lornelix.server.Client;
import io.lornelix.server.InsertManager;
import io.lornelix.server.InsertRowsHelper;
import io.lornelix.server.net.ChannelsManager;
import io.lornelix.server.net.stream.output.OutputStreamService;
import io.lornelix.util.TaskCompletionLatch;
import io.netty.channel.Channel;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

class FetchStreamSession implements InsertRowsHelper.InsertRowsOutput, InsertRowFunction, AutoCloseable {
    /**
     * Concurrent maps, because insert tasks run on InsertManager threads and can reach sendInsert
     * at the same time.
     */
    private final Map<Integer, NodeSession> nodeSessions = new ConcurrentHashMap<>();
    private final Map<Integer, AtomicLong> submittedInsertCounters = new ConcurrentHashMap<>();
    private final InsertRowsHelper insertRowsHelper = new InsertRowsHelper(this);
    /**
     * Counts queued tasks not yet finished; raised before submission and lowered in each task's
     * finally.
     */
    private final TaskCompletionLatch insertRowTaskLatch = new TaskCompletionLatch();

    private final FetchStreamResult fetchStreamResult = new FetchStreamResult();

    private final int requestId;
    private final int masterNodeId;
    /**
     * Table names keyed by position in the constructor's collection, from 0; tableIds is the
     * inverse used to find the id sent with each insert. Two tables with the same name make
     * Collectors.toMap throw IllegalStateException in the constructor.
     */
    private final Map<Integer, String> tableNames;
    private final Map<String, Integer> tableIds;
    private final boolean useCachedValueConverter;

    FetchStreamSession(int requestId, int masterNodeId, Collection<Table> tables) {
        this.requestId = requestId;
        this.masterNodeId = masterNodeId;
        this.tableNames = buildTableNameMap(tables);
        this.tableIds = tableNames.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
        // Five or more tables switch each row to a cached clone of the converter.
        this.useCachedValueConverter = 5 <= tables.size();
    }

    private static Map<Integer, String> buildTableNameMap(Collection<Table> tables) {
        final Map<Integer, String> map = new HashMap<>();
        // Ids follow the collection's iteration order, e.g. tables [a, b, c] give {0=a, 1=b, 2=c}.
        for(int i=0, id=0;i<tables.size();i++, id++){
            Table table = (Table) tables.toArray()[i];
            map.put(id, table.getName());
        }
        return map;
    }

    Map<Integer, AtomicLong> submittedInsertCounters() {
        return submittedInsertCounters;
    }

    FetchStreamResult fetchStreamResult() {
        return fetchStreamResult;
    }

    void insertRow(PreJoinSession prejoinSession, VTable vTable, Object[] lineObject, Client.LineInsertContext ctx) throws Exception {
        // Fails fast when an earlier task has recorded an error, before queuing more work.
        if (fetchStreamResult.hasError()) {
            throw new IOException("Unexpected error while inserting rows", fetchStreamResult.error());
        }

        // One converter is chosen per row and shared by all of that row's table tasks.
        ValueConverter valueConverter = retrieveValueConverter(ctx);

        for (Table table : vTable.getTables()) {
            insertTableRow(prejoinSession, vTable, table, lineObject, valueConverter);
        }
    }

    private void insertTableRow(PreJoinSession prejoinSession, VTable vTable, Table table, Object[] values, ValueConverter valueConverter) throws InterruptedException {
        // Raised before the task is submitted, so waitForAllInsertRowTasks cannot see zero pending
        // while a task is still queued.
        insertRowTaskLatch.incrementPendingTask();
        InsertManager.execute(() -> {
            try {
                // Each task extracts its own table's columns from the full row. An exception is
                // stored in the result rather than rethrown, so the submitting thread sees it only
                // through fetchStreamResult.
                insertRowsHelper.insertRow(prejoinSession, vTable, table, table.extractLine(values), 1, requestId, valueConverter);
            } catch (Exception e) {
                fetchStreamResult.setError(e);
            } finally {
                insertRowTaskLatch.decrementPendingTask();
            }
        });
    }

    @Override
    public void sendInsert(VTable vtable, Table table, Object[] dimensions, Object[] values, long nbRows, int requestId, ValueConverter valueConverter, Object[] key, Object[] aggreg, int numPartition, int inodeCible, boolean isTruncate) throws IOException {
        String schemaName = vtable.getSchema().getName();
        String vtableName = vtable.getName();
        String tableName = table.getName();
        // Unboxing throws NullPointerException when the table name was not among the tables given
        // to the constructor.
        int tableId = tableIds.get(tableName);
        nodeSession(inodeCible, schemaName, vtableName, requestId).sendInsert(table, tableId, numPartition, key, aggreg, dimensions, values, nbRows);
        // Counted per target node only after the node session accepted the insert, so a throwing
        // sendInsert leaves the counter unchanged.
        submittedInsertCounters.computeIfAbsent(inodeCible, unused -> new AtomicLong()).incrementAndGet();
    }

    private NodeSession nodeSession(int inode, String schema, String vtable, int requestId) {
        // computeIfAbsent opens at most one session per node, and the stream is opened inside it.
        return nodeSessions.computeIfAbsent(inode, nodeId -> {
            if (nodeId == Client.get().getNodeIdentifier()) {
                return new LocalNodeSession(requestId, masterNodeId);
            } else {
                Channel channel = ChannelsManager.instance().getNodeChannel(nodeId);
                // The stream carries the request id, master node, schema, VTable name and the
                // whole id-to-name table map.
                OutputStream outputStream = OutputStreamService.instance().openSynchronizeStream(channel, requestId, masterNodeId, schema, vtable, tableNames);
                return new RemoteNodeSession(outputStream);
            }
        });
    }

    void waitForAllInsertRowTasks() throws InterruptedException, IOException {
        // Loops over timed waits rather than waiting once, so an error recorded by a task ends the
        // wait while others are still pending. The error check after completion also catches a
        // task that failed as the last one.
        while (true) {
            if (fetchStreamResult.hasError()) {
                throw new IOException("Unexpected error while inserting rows", fetchStreamResult.error());
            } else if (insertRowTaskLatch.awaitAllCompleted(100) && !fetchStreamResult.hasError()) {
                return;
            }
        }
    }

    private ValueConverter retrieveValueConverter(Client.LineInsertContext context) {
        if (useCachedValueConverter) {
            // many tables share each row, so use a caching converter
            return context.getConverter().cloneAsCached();
        }
        else {
            return context.getConverter();
        }
    }

    @Override
    public void doInsert(VTable vtable, Table table, Object[] row, Object[] aggregates, Object[] countDistinct, int requestId, ValueConverter valueConverter) throws IOException {
        // Passed straight to the helper, with no task or latch bookkeeping.
        insertRowsHelper.doInsert(vtable, table, row, aggregates, countDistinct, requestId, valueConverter);
    }

    interface NodeSession extends Closeable {

        /**
         * The parameters line up with sendInsert's call by position: numPartition, key, aggreg,
         * dimensions and values arrive as nbPartitionToTruncate, num, aggValues, dimValues and
         * nbDistinct.
         */
        void sendInsert(Table table, int tableId, int nbPartitionToTruncate, Object[] num, Object[] aggValues, Object[] dimValues, Object[] nbDistinct, long nbRows) throws IOException;
    }

    @Override
    public void close() throws IOException {
        // Tries every node session even after one fails; the first IOException is thrown, with
        // later ones added to it as suppressed.
        IOException failure = null;
        for (NodeSession nodeSession : nodeSessions.values()) {
            try {
                nodeSession.close();
            } catch (IOException e) {
                if (failure == null) {
                    failure = e;
                } else {
                    failure.addSuppressed(e);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }
}
