/*
 * Builds the result of SHOW DICTIONARIES on the master. It creates a shared row list and exposes
 * it as a request attribute. It sends one request to all nodes, or to a single node chosen through
 * ShowMemoryMasterOperation.targetNode, and waits. Chunk responses append rows to the list under
 * its lock. End responses mark their node as finished. Once the wait ends, the attribute is
 * removed, and the rows are sorted and appended to the result.
 */
package io.lornelix.server.operation.show_dictionaries;

import io.lornelix.server.Request;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.ShowDictionariesChunkResponse;
import io.lornelix.server.net.message.ShowDictionariesEndResponse;
import io.lornelix.server.net.message.ShowDictionariesRequest;
import io.lornelix.server.net.utils.ChannelFutureUtils;
import io.lornelix.server.operation.show_memory.ShowMemoryMasterOperation;
import io.lornelix.tree.SQL;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * SHOW DICTIONARIES [node|ALL] [IN table]: the dictionaries of the columns, one row per dictionary
 * and node: words and memory. A node number asks that node only; by default every node answers.
 */
public class ShowDictionariesMasterOperation {

    /**
     * Attribute key under which the chunk handler finds the list being filled for this request.
     */
    private static final String ROWS = "io.lornelix.server.operation.show_dictionaries.Rows";

    public static void execute(Request request) throws IOException {
        QueryInfo info = request.getInfos();
        SQL sql = request.getSql();
        List<Object[]> rows = new ArrayList<>();
        // The list must be attached before any request is sent, or early chunks would find no
        // attribute and be dropped.
        request.setAttribute(ROWS, rows);
        try {
            ShowDictionariesRequest showDictionariesRequest = ShowDictionariesRequest.newBuilder()
                    .setRequestUniqueId(info.getUniqueId())
                    .setUser(sql.getUser())
                    .setTableName(sql.getVTable() == null ? "" : sql.getVTable().getFullName())
                    .setBypassPrivileges(request.bypassPrivileges())
                    .build();
            // The SHOW target text selects the nodes: a digit string other than 0 means that node,
            // and anything else means all nodes.
            int node = ShowMemoryMasterOperation.targetNode(sql.getShowOpLike());
            int taskCount = node < 0
                    ? NetworkService.instance().sendToAllNodes(showDictionariesRequest, ChannelFutureUtils.doOnError(() -> onSendError(request)))
                    : NetworkService.instance().sendToNode(node, showDictionariesRequest, ChannelFutureUtils.doOnError(() -> onSendError(request)));
            info.addSubmittedTask(taskCount);
            request.waitFinished();
        } finally {
            // The attribute is removed even if sending or waiting throws, and chunks arriving
            // after this are ignored by the handler.
            request.removeAttribute(ROWS);
        }
        // The lock is still taken because a late chunk handler may already hold the list.
        synchronized (rows) {
            // Rows are ordered by node, schema, table and then column name, so node "a" comes
            // before node "b", and within one table column "c1" comes before "c2".
            rows.sort(Comparator.comparing((Object[] row) -> (String) row[0]).thenComparing(row -> (String) row[1])
                    .thenComparing(row -> (String) row[2]).thenComparing(row -> (String) row[3]));
            request.appendResults(rows);
        }
    }

    /**
     * -1 for every node: ALL, or the default 0.
     */
    @RequestNetMessageHandler
    public static void onShowDictionariesChunkResponse(int nodeId, Request request, ShowDictionariesChunkResponse response) {
        // Each dictionary becomes one row: node, schema, table, column, word count, memory size
        // and loaded flag. The lock guards against chunks from several nodes arriving at the same
        // time.
        request.<List<Object[]>>getAttribute(ROWS).ifPresent(rows -> {
            synchronized (rows) {
                for (ShowDictionariesChunkResponse.DictionaryInfo dictionaryInfo : response.getInfosList()) {
                    rows.add(new Object[]{dictionaryInfo.getNode(), dictionaryInfo.getSchemaName(), dictionaryInfo.getTableName(),
                            dictionaryInfo.getColumnName(), dictionaryInfo.getCount(), dictionaryInfo.getMemorySize(), dictionaryInfo.getLoaded()});
                }
            }
        });
    }

    @RequestNetMessageHandler
    public static void onShowDictionariesEndResponse(int nodeId, Request request, ShowDictionariesEndResponse response) {
        // Only the end marker counts a node as done; chunks never do.
        RequestIdentifier.finish(request, nodeId);
    }

    private static void onSendError(Request request) {
        request.setError("Cannot send SHOW DICTIONARIES request to node-server");
        request.finish();
    }
}
