/*
 * Answers the master's index-state request for one table on a pool thread. It looks the table up
 * by schema and name. For each of its tables, it adds an entry holding the name, the on-error flag
 * and whether the BUSY flag is set. A missing table, or any exception, becomes an error message in
 * the response instead, and the response goes back to the master node.
 */
package io.lornelix.server.operation.index_state;

import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.IndexStateRequest;
import io.lornelix.server.net.message.IndexStateResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Node side of the index check: lists the indexes of the table on this node, with their state.
 */
public class IndexStateNodeOperation {

    private static final Logger LOGGER = LogManager.getLogger(IndexStateNodeOperation.class);

    @NetMessageHandler
    public static void executeIndexState(int masterNodeId, IndexStateRequest indexStateRequest) {
        // The work runs on NodeServer's pool instead of the thread that delivered the message.
        NodeServer.executeOnPool(() -> doExecuteIndexState(masterNodeId, indexStateRequest));
    }

    private static void doExecuteIndexState(int masterNodeId, IndexStateRequest indexStateRequest) {
        IndexStateResponse.Builder response = IndexStateResponse.newBuilder()
                .setRequestUniqueId(indexStateRequest.getRequestUniqueId());
        try {
            VTable vTable = Schemas.getVTable(indexStateRequest.getSchemaName(), indexStateRequest.getVTableName());
            if (vTable == null) {
                // An unknown table gives an error and no index states.
                response.setErrorMessage(String.format("Table `%s`.`%s` not found.",
                        indexStateRequest.getSchemaName(), indexStateRequest.getVTableName()));
            } else {
                for (Table table : vTable.getTables()) {
                    response.addIndexStates(IndexStateResponse.IndexState.newBuilder()
                            .setIndexName(table.getName())
                            .setOnError(table.isOnError())
                            .setBusy(table.hasFlag(Table.Flag.BUSY)));
                }
            }
        } catch (Exception e) {
            String message = String.format("An error occurred while checking indexes: %s", e.getMessage());
            // The full exception is logged here; the master gets only its message.
            LOGGER.error(message, e);
            response.setErrorMessage(message);
        }
        NetworkService.instance().sendToNode(masterNodeId, response.build());
    }
}
