/*
 * Answers SHOW DICTIONARIES on a node, on a pooled thread. It lists the tables the user may see,
 * restricted to one table when a name is given. It sends their dictionaries in chunks of up to 100
 * tables each. Within a table, each distinct dictionary name across its indexes gives one row. An
 * end marker follows in every case.
 */
package io.lornelix.server.operation.show_dictionaries;

import io.lornelix.Dictionary;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.monitor.services.memory.ShowCommandsHelper;
import io.lornelix.server.Client;
import io.lornelix.server.Cluster;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.ShowDictionariesChunkResponse;
import io.lornelix.server.net.message.ShowDictionariesEndResponse;
import io.lornelix.server.net.message.ShowDictionariesRequest;
import io.lornelix.tree.SQL;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections4.ListUtils;

/**
 * Node side of SHOW DICTIONARIES: the dictionaries of the tables on this node, in chunks, then an
 * end marker.
 */
public class ShowDictionariesNodeOperation {

    /**
     * Caps the tables per chunk message. For example, 250 tables go out as three chunks of 100,
     * 100 and 50.
     */
    private static final int MAX_VTABLES_PER_MESSAGE = 100;

    @NetMessageHandler
    public static void execute(int nodeId, ShowDictionariesRequest request) {
        NodeServer.executeOnPool(() -> doExecute(nodeId, request));
    }

    private static void doExecute(int nodeId, ShowDictionariesRequest request) {
        try {
            // The user, the table name and the privilege bypass all come from the master's
            // request, so access is checked here on the node.
            List<VTable> vTables = ShowCommandsHelper.getTables(SQL.Operation.SHOW_DICTIONARIES, request.getUser(), request.getTableName(),
                    request.getBypassPrivileges());
            // A node without a name is sent as an empty string, because the message fields take no
            // null.
            String node = Cluster.getInstance().getNodes().getNodeName(Client.get().getNodeIdentifier());
            // With no visible tables there are no chunks, and only the end marker is sent.
            for (List<VTable> chunk : ListUtils.partition(vTables, MAX_VTABLES_PER_MESSAGE)) {
                ShowDictionariesChunkResponse.Builder builder = ShowDictionariesChunkResponse.newBuilder()
                        .setRequestUniqueId(request.getRequestUniqueId());
                chunk.forEach(vTable -> addDictionaries(builder, node, vTable));
                NetworkService.instance().sendToNode(nodeId, builder.build());
            }
        } finally {
            // The end marker goes out even when listing the tables throws, so the master can count
            // this node as finished; the exception still leaves the task.
            NetworkService.instance().sendToNode(nodeId, ShowDictionariesEndResponse.newBuilder()
                    .setRequestUniqueId(request.getRequestUniqueId())
                    .build());
        }
    }

    private static void addDictionaries(ShowDictionariesChunkResponse.Builder builder, String node, VTable vTable) {
        // The TreeSet merges names shared by several indexes and sorts them, so each column
        // appears once per table.
        Set<String> names = new TreeSet<>();
        for (Table table : vTable.getTables()) {
            names.addAll(table.getDictionariesName());
        }
        for (String name : names) {
            Dictionary dictionary = vTable.getDico(name);
            // A name with no dictionary on the table is skipped, not reported as empty.
            if (dictionary == null) {
                continue;
            }
            builder.addInfos(ShowDictionariesChunkResponse.DictionaryInfo.newBuilder()
                    .setNode(node == null ? "" : node)
                    .setSchemaName(vTable.getSchema().getName())
                    .setTableName(vTable.getName())
                    .setColumnName(name)
                    .setCount(dictionary.getWordCount())
                    .setMemorySize(dictionary.getMemorySize())
                    .setLoaded(String.valueOf(dictionary.isLoaded())));
        }
    }
}
