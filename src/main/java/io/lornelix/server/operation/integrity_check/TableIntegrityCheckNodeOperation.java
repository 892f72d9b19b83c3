/*
 * Checks table integrity on this node, on a pool thread, and reports the problems to the master.
 * It checks the one named table, or every table when the request's table name is empty. For each
 * table, it calls validateIntegrity and turns each report into a response entry with schema,
 * table, index and message. The filled response goes to the master in one message. If the table is
 * missing or any step throws, a new response with only the request id and an error message is sent
 * instead, so reports gathered before the failure are lost.
 */
package io.lornelix.server.operation.integrity_check;

import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.server.NodeServer;
import io.lornelix.server.events.TableIntegrityReport;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.TableIntegrityCheckRequest;
import io.lornelix.server.net.message.TableIntegrityCheckResponse;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Node side of CHECK TABLE: checks the table on this node, or every table when none is named.
 */
public class TableIntegrityCheckNodeOperation {

    private static final Logger LOGGER = LogManager.getLogger(TableIntegrityCheckNodeOperation.class);

    @NetMessageHandler
    public static void executeTableIntegrityCheck(int masterNodeId, TableIntegrityCheckRequest tableIntegrityCheckRequest) {
        NodeServer.executeOnPool(() -> doExecuteTableIntegrityCheck(masterNodeId, tableIntegrityCheckRequest));
    }

    private static void doExecuteTableIntegrityCheck(int masterNodeId, TableIntegrityCheckRequest tableIntegrityCheckRequest) {
        VTable vTable = null;
        try {
            // The builder lives inside the try, so a failure part way through discards every
            // report added so far.
            TableIntegrityCheckResponse.Builder response = TableIntegrityCheckResponse.newBuilder()
                    .setRequestUniqueId(tableIntegrityCheckRequest.getRequestUniqueId());
            // The master sends an empty table name when CHECK TABLE names no table.
            if (tableIntegrityCheckRequest.getVTableName().isEmpty()) {
                for (VTable table : Schemas.getAllVTables()) {
                    addReports(response, table);
                }
            } else {
                vTable = Schemas.getVTable(tableIntegrityCheckRequest.getSchemaName(), tableIntegrityCheckRequest.getVTableName());
                if (null == vTable) {
                    // A missing table is thrown so that the catch below reports it like any other
                    // failure.
                    throw new IOException(String.format("Table `%s`.`%s` not found", tableIntegrityCheckRequest.getSchemaName(),
                            tableIntegrityCheckRequest.getVTableName()));
                }
                addReports(response, vTable);
            }
            sendResponse(masterNodeId, response);
        } catch (Exception e) {
            String message = String.format("An error occurred during CHECK TABLE operation: %s", e.getMessage());
            LOGGER.error(message, e);
            // The error response is built new and carries the request id so the master can still
            // match it.
            sendResponse(masterNodeId, TableIntegrityCheckResponse.newBuilder()
                    .setRequestUniqueId(tableIntegrityCheckRequest.getRequestUniqueId())
                    .setErrorMessage(message));
        }
    }

    private static void addReports(TableIntegrityCheckResponse.Builder response, VTable vTable) {
        for (TableIntegrityReport report : vTable.validateIntegrity()) {
            response.addReports(TableIntegrityCheckResponse.Report.newBuilder()
                    .setSchemaName(vTable.getSchema().getName())
                    .setVTableName(vTable.getName())
                    .setIndexName(report.getIndexName() == null ? "" : report.getIndexName())
                    .setMessage(report.getMessage() == null ? "" : report.getMessage()));
        }
    }

    private static void sendResponse(int masterNodeId, TableIntegrityCheckResponse.Builder response) {
        NetworkService.instance().sendToNode(masterNodeId, response.build());
    }
}
