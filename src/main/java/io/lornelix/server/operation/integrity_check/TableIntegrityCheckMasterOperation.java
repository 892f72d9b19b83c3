/*
 * Runs CHECK TABLE across the cluster. The master puts a row list on the request as an attribute,
 * sends one check request to every node, then waits for the request to finish. Each node's reply
 * appends one row per reported problem to that list, under the list's lock, then finishes that
 * node's part. A node error is recorded on the request, but the node's reports are still kept.
 * After the wait, the attribute is removed, and the rows are sorted by node, schema, table and
 * index before they become the result.
 */
package io.lornelix.server.operation.integrity_check;

import io.lornelix.VTable;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.TableIntegrityCheckRequest;
import io.lornelix.server.net.message.TableIntegrityCheckResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * CHECK TABLE: every node checks the table, or every table when none is named, and reports the
 * problems it finds: one row per problem (node, schema, table, index, message).
 */
public class TableIntegrityCheckMasterOperation {

    private static final String ROWS = "io.lornelix.server.operation.integrity_check.Rows";

    public static void execute(Request request) throws Exception {
        List<Object[]> rows = new ArrayList<>();
        // The list is set before any request is sent, so that even the first reply finds it.
        request.setAttribute(ROWS, rows);
        try {
            performTableIntegrityCheck(request, request.getSql().getVTable());
        } finally {
            // After removal, a reply arriving late finds no attribute, and its rows are dropped.
            request.removeAttribute(ROWS);
        }
        // The lock is the same one the reply handler takes, since replies add rows from other
        // threads.
        synchronized (rows) {
            // Rows sort by node id, then schema, table and index name: (2, s, a, i) comes after
            // (1, s, b, "").
            rows.sort(Comparator.comparing((Object[] row) -> (Integer) row[0]).thenComparing(row -> (String) row[1])
                    .thenComparing(row -> (String) row[2]).thenComparing(row -> (String) row[3]));
            request.appendResults(rows);
        }
    }

    private static void performTableIntegrityCheck(Request request, VTable vTable) throws IOException {
        QueryInfo info = request.getInfos();
        TableIntegrityCheckRequest tableIntegrityCheckRequest = TableIntegrityCheckRequest.newBuilder()
                .setRequestUniqueId(info.getUniqueId())
                .setSchemaName(vTable == null ? "" : vTable.getSchema().getName())
                .setVTableName(vTable == null ? "" : vTable.getName())
                .build();
        int taskCount = NetworkService.instance().sendToAllNodes(tableIntegrityCheckRequest,
                ChannelFutureUtils.doOnError(() -> onSendError(request)));
        info.addSubmittedTask(taskCount);
        request.waitFinished();
    }

    @RequestNetMessageHandler
    public static void onTableIntegrityCheckResponse(int nodeId, Request request, TableIntegrityCheckResponse response) {
        if (response.hasErrorMessage()) {
            // The error is recorded, but the code goes on, so any reports in the same reply still
            // become rows.
            RequestHelper.setErrorFromNode(request, response.getErrorMessage(), nodeId);
        }
        request.<List<Object[]>>getAttribute(ROWS).ifPresent(rows -> {
            synchronized (rows) {
                for (TableIntegrityCheckResponse.Report report : response.getReportsList()) {
                    rows.add(new Object[]{nodeId, report.getSchemaName(), report.getVTableName(), report.getIndexName(), report.getMessage()});
                }
            }
        });
        RequestIdentifier.finish(request, nodeId);
    }

    private static void onSendError(Request request) {
        // A send failure ends the whole request, not one node's part.
        request.setError("Cannot send CHECK TABLE request to node-server");
        request.finish();
    }
}
