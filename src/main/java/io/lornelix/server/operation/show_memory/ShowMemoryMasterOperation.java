/*
 * Builds the result of SHOW MEMORY on the master. A shared row list is exposed as a request
 * attribute. The request goes to all nodes or to one node chosen by targetNode, and the master
 * waits. Chunk responses add one row per index under the list's lock, and end responses finish
 * their node. The rows are then sorted and appended.
 */
package io.lornelix.server.operation.show_memory;

import io.lornelix.server.Request;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.ShowMemoryChunkResponse;
import io.lornelix.server.net.message.ShowMemoryEndResponse;
import io.lornelix.server.net.message.ShowMemoryRequest;
import io.lornelix.server.net.utils.ChannelFutureUtils;
import io.lornelix.tree.SQL;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * SHOW MEMORY [node|ALL] [IN table]: the memory each index takes, one row per index and node.
 * A node number asks that node only; by default every node answers.
 */
public class ShowMemoryMasterOperation {

    /**
     * Attribute key through which chunk handlers reach the list of the running request.
     */
    private static final String ROWS = "io.lornelix.server.operation.show_memory.Rows";

    public static void execute(Request request) throws IOException {
        QueryInfo info = request.getInfos();
        SQL sql = request.getSql();
        List<Object[]> rows = new ArrayList<>();
        request.setAttribute(ROWS, rows);
        try {
            ShowMemoryRequest showMemoryRequest = ShowMemoryRequest.newBuilder()
                    .setRequestUniqueId(info.getUniqueId())
                    .setUser(sql.getUser())
                    .setTableName(sql.getVTable() == null ? "" : sql.getVTable().getFullName())
                    .setBypassPrivileges(request.bypassPrivileges())
                    .build();
            // For example, "3" targets node 3, while "ALL", "0" or no text targets every node.
            int node = targetNode(sql.getShowOpLike());
            int taskCount = node < 0
                    ? NetworkService.instance().sendToAllNodes(showMemoryRequest, ChannelFutureUtils.doOnError(() -> onSendError(request)))
                    : NetworkService.instance().sendToNode(node, showMemoryRequest, ChannelFutureUtils.doOnError(() -> onSendError(request)));
            info.addSubmittedTask(taskCount);
            // The task count is registered before waiting, so the wait covers every targeted
            // node's end marker.
            request.waitFinished();
        } finally {
            // Removal in finally means chunks arriving after the wait, or after a failure, find no
            // list and are dropped.
            request.removeAttribute(ROWS);
        }
        synchronized (rows) {
            // Rows are sorted by node, schema, table and index name (columns 0, 1, 2 and 4). Table
            // type, in column 3, is skipped.
            rows.sort(Comparator.comparing((Object[] row) -> (String) row[0]).thenComparing(row -> (String) row[1])
                    .thenComparing(row -> (String) row[2]).thenComparing(row -> (String) row[4]));
            request.appendResults(rows);
        }
    }

    /**
     * -1 for every node: ALL, or the default 0.
     */
    public static int targetNode(String target) {
        // Traces: "" or "ALL" returns -1; "0" returns -1; "12" returns 12. A digit string too
        // large for an int makes parseInt throw NumberFormatException.
        if (StringUtils.isEmpty(target) || !NumberUtils.isDigits(target)) {
            return -1;
        }
        int node = Integer.parseInt(target);
        return node == 0 ? -1 : node;
    }

    @RequestNetMessageHandler
    public static void onShowMemoryChunkResponse(int nodeId, Request request, ShowMemoryChunkResponse response) {
        // Each row holds node, schema, table, table type, index, count, memory, dictionary memory,
        // disk size, loaded and on-error. The lock serializes chunks from concurrent nodes.
        request.<List<Object[]>>getAttribute(ROWS).ifPresent(rows -> {
            synchronized (rows) {
                for (ShowMemoryChunkResponse.MemoryInfo memoryInfo : response.getInfosList()) {
                    rows.add(new Object[]{memoryInfo.getNode(), memoryInfo.getSchemaName(), memoryInfo.getTableName(),
                            memoryInfo.getTableType(), memoryInfo.getIndexName(), memoryInfo.getCount(), memoryInfo.getMemorySize(),
                            memoryInfo.getDictionaryMemorySize(), memoryInfo.getDiskSize(), memoryInfo.getLoaded(), memoryInfo.getOnError()});
                }
            }
        });
    }

    @RequestNetMessageHandler
    public static void onShowMemoryEndResponse(int nodeId, Request request, ShowMemoryEndResponse response) {
        // A node is finished only by its end marker, after all of its chunks.
        RequestIdentifier.finish(request, nodeId);
    }

    private static void onSendError(Request request) {
        request.setError("Cannot send SHOW MEMORY request to node-server");
        request.finish();
    }
}
