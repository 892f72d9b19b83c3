/*
 * Answers another node's request for per-table row statistics. The handler moves the work onto the
 * node pool, gathers the tables visible for the given user and table name, and sends them back in
 * chunk messages, then sends one end message with the same request id. Each table becomes one
 * entry, or two when it has an alias, filled from its memory counters. Dimension tables are left
 * out unless this host is the primary master.
 */
package io.lornelix.server.operation.show_table_count;

import io.lornelix.VTable;
import io.lornelix.monitor.services.memory.ShowCommandsHelper;
import io.lornelix.server.Cluster;
import io.lornelix.server.NodeServer;
import io.lornelix.server.events.CompactTableNotification;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.ShowTableCountChunkResponse;
import io.lornelix.server.net.message.ShowTableCountEndResponse;
import io.lornelix.server.net.message.ShowTableCountRequest;
import io.lornelix.tree.SQL;

import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.collections4.ListUtils;

public class ShowTableCountNodeOperation {

    /**
     * Partition size: for example, 250 tables go out as chunks of 100, 100 and 50. Filtering and
     * alias copies mean a chunk can carry fewer or more than 100 entries.
     */
    private static final int MAX_VTABLES_PER_MESSAGE = 100;

    @NetMessageHandler
    public static void execute(int nodeId, ShowTableCountRequest request) {
        // Only the request's id, user, table name and privilege flag are read here, and the table
        // scan and sending run on the pool.
        NodeServer.executeOnPool(() -> doExecute(nodeId,
                request.getRequestUniqueId(),
                request.getUser(),
                request.getTableName(),
                request.getBypassPrivileges()));
    }

    private static void doExecute(int nodeId,
                                  int requestId,
                                  String user,
                                  String tableName,
                                  boolean bypassPrivileges) {
        // The operation type and bypassPrivileges are passed along so the helper can decide which
        // tables this user gets back.
        List<VTable> allVTables = ShowCommandsHelper.getTables(SQL.Operation.SHOW_TABLECOUNT,
                user,
                tableName,
                bypassPrivileges);

        // Send the tables in chunks, then an end marker
        ListUtils.partition(allVTables, MAX_VTABLES_PER_MESSAGE)
                .stream()
                .map(vTables -> buildShowTableCountChunkResponse(requestId, vTables))
                .forEach(response -> NetworkService.instance().sendToNode(nodeId, response));
        // Sent after every chunk, including when the list is empty and partition yields no chunks,
        // so an end message always follows.
        NetworkService.instance().sendToNode(nodeId, buildShowTableCountEndResponse(requestId));
    }

    private static ShowTableCountChunkResponse buildShowTableCountChunkResponse(int requestId, List<VTable> vTables) {
        ShowTableCountChunkResponse.Builder builder = ShowTableCountChunkResponse.newBuilder()
                .setRequestUniqueId(requestId);
        vTables.stream()
                // Dimension tables are only reported by the primary master
                .filter(ShowTableCountNodeOperation::isVTableValid)
                .flatMap(ShowTableCountNodeOperation::buildVTableInfo)
                .forEach(builder::addVtables);
        return builder.build();
    }

    private static boolean isVTableValid(VTable vTable) {
        // Non-dimension tables always pass, and dimension tables pass only on the primary master.
        return !vTable.isDimensionTable() || Cluster.getInstance().getHost().isPrimaryMaster();
    }

    private static Stream<ShowTableCountChunkResponse.VTableInfo> buildVTableInfo(VTable vTable) {
        // Compaction is flagged when CompactTableNotification.checkSize returns a non-null value,
        // and the row count is this node's row count.
        ShowTableCountChunkResponse.VTableInfo vTableInfo = ShowTableCountChunkResponse.VTableInfo.newBuilder()
                .setSchemaName(vTable.getSchema().getName())
                .setTableName(vTable.getName())
                .setRowCount(vTable.getMemory().getNodeRowCount())
                .setTableType(vTable.getTableType().toString())
                .setAnalyzerMode(vTable.getSmartOptimizer())
                .setNeedCommit(vTable.getMemory().needCommit())
                .setLinesAfterCommit(vTable.getMemory().getCurrentNbLines())
                .setIndexNeedCompaction(CompactTableNotification.checkSize(vTable) != null)
                .setDeletedLines(vTable.getMemory().getDeletedCount())
                .setIndexLines(vTable.getMemory().getCount())
                .build();

        String aliasName = vTable.getAliasName();
        // A table without an alias yields a single entry.
        if (null == aliasName) {
            return Stream.of(vTableInfo);
        }
        // The alias entry is a copy that differs only in its table name.
        ShowTableCountChunkResponse.VTableInfo vTableInfoAlias = vTableInfo.toBuilder()
                .setTableName(aliasName)
                .build();
        return Stream.of(vTableInfo, vTableInfoAlias);
    }

    private static ShowTableCountEndResponse buildShowTableCountEndResponse(int requestId) {
        return ShowTableCountEndResponse.newBuilder()
                .setRequestUniqueId(requestId)
                .build();
    }

}
