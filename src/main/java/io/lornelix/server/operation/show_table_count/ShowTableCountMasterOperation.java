/*
 * Aggregates SHOW TABLECOUNT on the master. It sends one request to every node, and each chunk
 * response is merged into a per-table TableCount kept in a sorted map under its lock. End
 * responses finish their node. After the wait, each table's totals become one result row.
 */
package io.lornelix.server.operation.show_table_count;

import io.lornelix.server.Request;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.ShowTableCountChunkResponse;
import io.lornelix.server.net.message.ShowTableCountEndResponse;
import io.lornelix.server.net.message.ShowTableCountRequest;
import io.lornelix.server.net.utils.ChannelFutureUtils;
import io.lornelix.tree.SQL;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * SHOW TABLECOUNT: every node sends the counts of its part of each table, which are added up per
 * table. One row per table: schema, table, lines, table type, analyzer mode, need commit, lines
 * after commit, index needs compaction, percent of deleted index lines.
 */
public class ShowTableCountMasterOperation {

    /**
     * Attribute key under which the chunk handler finds the per-table totals.
     */
    private static final String COUNTS = "io.lornelix.server.operation.show_table_count.Counts";

    public static void execute(Request request) throws IOException {
        QueryInfo info = request.getInfos();
        SQL sql = request.getSql();
        // Keys are "schema.table", so the rows come out in that string order; for example, "s.a"
        // comes before "s.b".
        Map<String, TableCount> counts = new TreeMap<>();
        request.setAttribute(COUNTS, counts);
        try {
            ShowTableCountRequest showTableCountRequest = ShowTableCountRequest.newBuilder()
                    .setRequestUniqueId(info.getUniqueId())
                    .setUser(sql.getUser())
                    .setTableName(sql.getVTable() == null ? "" : sql.getVTable().getFullName())
                    .setBypassPrivileges(request.bypassPrivileges())
                    .build();
            // Every node is asked, because each holds only its own part of each table's counts.
            int taskCount = NetworkService.instance().sendToAllNodes(showTableCountRequest,
                    ChannelFutureUtils.doOnError(() -> onSendError(request)));
            info.addSubmittedTask(taskCount);
            request.waitFinished();
        } finally {
            // Detached even on failure, so later chunks are dropped and not merged.
            request.removeAttribute(COUNTS);
        }
        synchronized (counts) {
            // Each TableCount is read under the lock, because a late handler may still be writing.
            counts.values().forEach(count -> request.appendResults(count.toRow()));
        }
    }

    @RequestNetMessageHandler
    public static void onShowTableCountChunkResponse(int nodeId, Request request, ShowTableCountChunkResponse response) {
        request.<Map<String, TableCount>>getAttribute(COUNTS).ifPresent(counts -> {
            synchronized (counts) {
                for (ShowTableCountChunkResponse.VTableInfo vTableInfo : response.getVtablesList()) {
                    // The first info for a table supplies its fixed fields and is then added like
                    // every later one, so one node's counts are never skipped.
                    counts.computeIfAbsent(vTableInfo.getSchemaName() + "." + vTableInfo.getTableName(), key -> new TableCount(vTableInfo))
                            .add(vTableInfo);
                }
            }
        });
    }

    @RequestNetMessageHandler
    public static void onShowTableCountEndResponse(int nodeId, Request request, ShowTableCountEndResponse response) {
        RequestIdentifier.finish(request, nodeId);
    }

    private static void onSendError(Request request) {
        request.setError("Cannot send SHOW TABLECOUNT request to node-server");
        request.finish();
    }

    /**
     * Per-table totals across nodes. The name, type and analyzer mode come from the first node's
     * info. Counts are summed, and flags are combined with OR.
     */
    private static final class TableCount {
        private final String schemaName;
        private final String tableName;
        private final String tableType;
        private final String analyzerMode;
        private long rows;
        private boolean needCommit;
        private long linesAfterCommit;
        private boolean needCompaction;
        private long deletedLines;
        private long indexLines;

        /**
         * Only the fixed fields are set here; every numeric total starts at zero until add is
         * called.
         */
        private TableCount(ShowTableCountChunkResponse.VTableInfo vTableInfo) {
            this.schemaName = vTableInfo.getSchemaName();
            this.tableName = vTableInfo.getTableName();
            this.tableType = vTableInfo.getTableType();
            this.analyzerMode = vTableInfo.getAnalyzerMode();
        }

        private void add(ShowTableCountChunkResponse.VTableInfo vTableInfo) {
            // A negative row count or lines-after-commit value adds nothing. For example, node
            // values 10, -1 and 5 give 15.
            rows += Math.max(0L, vTableInfo.getRowCount());
            // The flag is true if any node needs a commit, and the same OR rule applies to
            // compaction.
            needCommit |= vTableInfo.getNeedCommit();
            linesAfterCommit += Math.max(0L, vTableInfo.getLinesAfterCommit());
            needCompaction |= vTableInfo.getIndexNeedCompaction();
            // Deleted and index lines are summed as they are, with no clamping.
            deletedLines += vTableInfo.getDeletedLines();
            indexLines += vTableInfo.getIndexLines();
        }

        private Object[] toRow() {
            // For example, 50 deleted lines out of 200 index lines give 25.0. With no index lines
            // the percentage is 0.0, which avoids dividing by zero.
            double tombstonePercent = indexLines > 0 ? 100.0 * deletedLines / indexLines : 0.0;
            return new Object[]{schemaName, tableName, rows, tableType, analyzerMode, needCommit, linesAfterCommit,
                    needCompaction, tombstonePercent};
        }
    }
}
