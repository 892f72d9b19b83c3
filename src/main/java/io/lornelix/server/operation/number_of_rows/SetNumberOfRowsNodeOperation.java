/*
 * Stores the cluster-wide row count a master broadcasts for a table. A notification for a table
 * this node does not know is ignored, and no reply is sent either way.
 */
package io.lornelix.server.operation.number_of_rows;

import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.SetNumberOfRowsNotification;

/**
 * Node side: keeps the row count of the table over the cluster.
 */
public class SetNumberOfRowsNodeOperation {

    @NetMessageHandler
    public static void executeSetNumberOfRows(int masterNodeId, SetNumberOfRowsNotification notification) {
        VTable vTable = Schemas.getVTable(notification.getSchemaName(), notification.getVTableName());
        if (vTable != null) {
            vTable.getMemory().setRowCount(notification.getRowCount());
        }
    }
}
