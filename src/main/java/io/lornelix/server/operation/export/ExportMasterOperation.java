/*
 * Coordinates EXPORT from the master, one table at a time, each under a read lock. For each table
 * it broadcasts an export request and waits for a reply from every node. A per-table AtomicLong,
 * stored as a request attribute, sums the row counts carried by the replies. When the round ends,
 * a result row holding the table name and that total is appended. The attribute is removed after
 * each round, so replies that arrive later find no counter to add to.
 */
package io.lornelix.server.operation.export;

import io.lornelix.VTable;
import io.lornelix.server.ExportParameters;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.RequestLockHelper;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.ExportRequest;
import io.lornelix.server.net.message.ExportResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * EXPORT: each node writes its partitions of each table to files under the destination
 * (destination/schema/table/part-N/...), in the format asked. One row per table: the table and the
 * rows written.
 */
public class ExportMasterOperation {

    /**
     * Attribute key shared between execute and onExportResponse; at any time it holds only the
     * counter of the table being exported.
     */
    private static final String EXPORTED_ROWS = "io.lornelix.server.operation.export.ExportedRows";

    public static void execute(Request request) throws Exception {
        ExportParameters parameters = request.getSql().getExport();
        if (parameters == null || parameters.getVTables().isEmpty()) {
            throw new IOException("Tables to export not available");
        }
        for (VTable vTable : parameters.getVTables()) {
            // A new counter for each table: for example, replies of 10, 20 and 0 rows from three
            // nodes give the result row (schema.table, 30).
            AtomicLong exportedRows = new AtomicLong();
            request.setAttribute(EXPORTED_ROWS, exportedRows);
            try {
                RequestLockHelper.executeReadProtected(request, () -> performExport(request, parameters, vTable), vTable);
            } finally {
                request.removeAttribute(EXPORTED_ROWS);
            }
            // A node error on this table is checked before the table's result row is appended.
            RequestHelper.checkRequestError(request);
            request.appendResults(new Object[]{vTable.getFullName(), exportedRows.get()});
        }
    }

    private static void performExport(Request request, ExportParameters parameters, VTable vTable) throws IOException {
        QueryInfo info = request.getInfos();
        ExportRequest exportRequest = ExportRequest.newBuilder()
                .setRequestUniqueId(info.getUniqueId())
                .setUser(request.getSql().getUser())
                .setSchemaName(vTable.getSchema().getName())
                .setVTableName(vTable.getName())
                .setDestination(parameters.getPath())
                .setFormat(parameters.getType().name())
                .setSeparator(parameters.getSeparator() == null ? "" : parameters.getSeparator())
                .build();
        int taskCount = NetworkService.instance().sendToAllNodes(exportRequest,
                ChannelFutureUtils.doOnError(() -> onSendError(request)));
        info.addSubmittedTask(taskCount);
        // each table is a round of replies from every node
        request.waitFinishedAndReset();
    }

    @RequestNetMessageHandler
    public static void onExportResponse(int nodeId, Request request, ExportResponse response) {
        if (response.hasErrorMessage()) {
            RequestHelper.setErrorFromNode(request, response.getErrorMessage(), nodeId);
        }
        // Runs for error replies too, and only adds while the attribute for the current table is
        // set.
        request.<AtomicLong>getAttribute(EXPORTED_ROWS).ifPresent(rows -> rows.addAndGet(response.getExportedRowCount()));
        RequestIdentifier.finish(request, nodeId);
    }

    private static void onSendError(Request request) {
        request.setError("Cannot send EXPORT request to node-server");
        request.finish();
    }
}
