/*
 * Runs a master's compact request on this node's pool and answers the master with a response that
 * carries the master's request id. The table is looked up by schema and table name, and a missing
 * table is answered with an error without touching anything. Otherwise handleCriticalError is
 * called before compactTable, and any exception is logged and turned into an error response.
 */
package io.lornelix.server.operation.compact;

import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.server.Cluster;
import io.lornelix.server.NodeServer;
import io.lornelix.server.SelectCacheHelper;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.CompactErrorResponse;
import io.lornelix.server.net.message.CompactRequest;
import io.lornelix.server.net.message.CompactSuccessfulResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Node side of COMPACT: merges the dictionaries and compacts every index of the table.
 */
public class CompactNodeOperation {

    private static final Logger LOGGER = LogManager.getLogger(CompactNodeOperation.class);

    @NetMessageHandler
    public static void executeCompact(int masterNodeId, CompactRequest compactRequest) {
        // The handler only hands the work to the pool, so the compaction does not run on the
        // thread that delivered the message.
        NodeServer.executeOnPool(() -> doExecuteCompact(masterNodeId, compactRequest));
    }

    private static void doExecuteCompact(int masterNodeId, CompactRequest compactRequest) {
        // Declared outside the try so the finally block can reach it; it stays null when the
        // lookup throws or finds nothing.
        VTable vTable = null;
        try {
            vTable = Schemas.getVTable(compactRequest.getSchemaName(), compactRequest.getVTableName());
            if (null == vTable) {
                sendErrorResponse(masterNodeId, compactRequest, String.format("Cannot process COMPACT operation, table `%s`.`%s` not found.",
                        compactRequest.getSchemaName(), compactRequest.getVTableName()));
                return;
            }
            // Placed after the lookup, so an unknown table never reaches this call.
            Cluster.getInstance().getStatus().handleCriticalError();
            vTable.compactTable();
            sendSuccessfulResponse(masterNodeId, compactRequest);
        } catch (Exception e) {
            String message = String.format("An error occurred during COMPACT operation: %s", e.getMessage());
            LOGGER.error(message, e);
            sendErrorResponse(masterNodeId, compactRequest, message);
        } finally {
            // Runs on every path, including the early return and the exception path, and with null
            // when no table was found.
            SelectCacheHelper.instance().invalidateCache(vTable);
        }
    }

    private static void sendSuccessfulResponse(int masterNodeId, CompactRequest compactRequest) {
        CompactSuccessfulResponse response = CompactSuccessfulResponse.newBuilder()
                .setRequestUniqueId(compactRequest.getRequestUniqueId())
                .build();
        NetworkService.instance().sendToNode(masterNodeId, response);
    }

    private static void sendErrorResponse(int masterNodeId, CompactRequest compactRequest, String errorMessage) {
        CompactErrorResponse response = CompactErrorResponse.newBuilder()
                .setRequestUniqueId(compactRequest.getRequestUniqueId())
                .setErrorMessage(errorMessage)
                .build();
        NetworkService.instance().sendToNode(masterNodeId, response);
    }
}
