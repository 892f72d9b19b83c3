/*
 * Answers SHOW MEMORY on a node, on a pooled thread. It lists the tables the user may see,
 * optionally only the one named. It sends one row per index of each table, grouping up to 100
 * tables per chunk message. An end marker follows even when this fails.
 */
package io.lornelix.server.operation.show_memory;

import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.monitor.services.memory.ShowCommandsHelper;
import io.lornelix.server.Client;
import io.lornelix.server.Cluster;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.ShowMemoryChunkResponse;
import io.lornelix.server.net.message.ShowMemoryEndResponse;
import io.lornelix.server.net.message.ShowMemoryRequest;
import io.lornelix.tree.SQL;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.ListUtils;

/**
 * Node side of SHOW MEMORY: the memory of each index of the tables on this node, in chunks, then
 * an end marker.
 */
public class ShowMemoryNodeOperation {

    /**
     * For example, 230 tables are sent as chunks of 100, 100 and 30, and each chunk may hold many
     * more rows than tables.
     */
    private static final int MAX_VTABLES_PER_MESSAGE = 100;

    @NetMessageHandler
    public static void execute(int nodeId, ShowMemoryRequest request) {
        NodeServer.executeOnPool(() -> doExecute(nodeId, request));
    }

    private static void doExecute(int nodeId, ShowMemoryRequest request) {
        try {
            List<VTable> vTables = ShowCommandsHelper.getTables(SQL.Operation.SHOW_MEMORY, request.getUser(), request.getTableName(),
                    request.getBypassPrivileges());
            // A node without a name is sent as an empty string in every row.
            String node = Cluster.getInstance().getNodes().getNodeName(Client.get().getNodeIdentifier());
            // An empty table list sends no chunk, only the end marker.
            for (List<VTable> chunk : ListUtils.partition(vTables, MAX_VTABLES_PER_MESSAGE)) {
                ShowMemoryChunkResponse.Builder builder = ShowMemoryChunkResponse.newBuilder()
                        .setRequestUniqueId(request.getRequestUniqueId());
                chunk.forEach(vTable -> addIndexes(builder, node, vTable));
                NetworkService.instance().sendToNode(nodeId, builder.build());
            }
        } finally {
            // Sent even on failure, so that the master does not wait for this node.
            NetworkService.instance().sendToNode(nodeId, ShowMemoryEndResponse.newBuilder()
                    .setRequestUniqueId(request.getRequestUniqueId())
                    .build());
        }
    }

    private static void addIndexes(ShowMemoryChunkResponse.Builder builder, String node, VTable vTable) {
        // Disk sizes are keyed by index name. An index with no entry reports 0 rather than
        // failing.
        Map<String, Long> diskSizes = vTable.getMemory().getBucketSizeByIndex();
        // The dictionary size belongs to the whole table, so every index row of that table repeats
        // the same value.
        long dictionarySize = vTable.getDicoMemorySize();
        for (Table table : vTable.getTables()) {
            builder.addInfos(ShowMemoryChunkResponse.MemoryInfo.newBuilder()
                    .setNode(node == null ? "" : node)
                    .setSchemaName(vTable.getSchema().getName())
                    .setTableName(vTable.getName())
                    .setTableType(String.valueOf(vTable.getTableType()))
                    .setIndexName(table.getName())
                    .setCount(table.getCount())
                    .setMemorySize(table.getMemorySize())
                    .setDictionaryMemorySize(dictionarySize)
                    .setDiskSize(diskSizes.getOrDefault(table.getName(), 0L))
                    .setLoaded(String.valueOf(table.hasFlag(Table.Flag.LOADED)))
                    .setOnError(String.valueOf(table.isOnError())));
        }
    }
}
