/*
 * Answers a master's row-count request for one table. The work runs on the node pool rather than
 * the message thread. The reply carries either this node's row count or an error naming a missing
 * table.
 */
package io.lornelix.server.operation.number_of_rows;

import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.GetNumberOfRowsRequest;
import io.lornelix.server.net.message.GetNumberOfRowsResponse;

/**
 * Node side of the row count: the rows of the table on this node.
 */
public class GetNumberOfRowsNodeOperation {

    @NetMessageHandler
    public static void executeGetNumberOfRows(int masterNodeId, GetNumberOfRowsRequest request) {
        // A live count walks the indexes again, so the work runs on the pool instead of the
        // network handler.
        NodeServer.executeOnPool(() -> {
            GetNumberOfRowsResponse.Builder response = GetNumberOfRowsResponse.newBuilder()
                    .setRequestUniqueId(request.getRequestUniqueId());
            VTable vTable = Schemas.getVTable(request.getSchemaName(), request.getVTableName());
            // An unknown table is answered with an error message rather than no reply, so the
            // master is not left waiting.
            if (vTable == null) {
                response.setErrorMessage(String.format("Table `%s`.`%s` not found.", request.getSchemaName(), request.getVTableName()));
            } else {
                // Live asks for a fresh count; otherwise the node's last stored count is used.
                response.setRowCount(request.getLive() ? vTable.getMemory().getLiveNodeRowCount() : vTable.getMemory().getNodeRowCount());
            }
            NetworkService.instance().sendToNode(masterNodeId, response.build());
        });
    }
}
