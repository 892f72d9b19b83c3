/*
 * Broadcasts a table's cluster-wide row count to every node as a one-way notification. Nothing
 * waits for an answer. A failed send to a node is only logged, with the table's full name, so
 * nodes that did not get it keep their previous count.
 */
package io.lornelix.server.operation.number_of_rows;

import io.lornelix.VTable;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.message.SetNumberOfRowsNotification;
import io.lornelix.server.net.utils.ChannelFutureUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Gives every node the row count of a table over the cluster.
 */
public class SetNumberOfRowsMasterOperation {

    private static final Logger LOGGER = LogManager.getLogger(SetNumberOfRowsMasterOperation.class);

    public static void execute(VTable vTable, long rowCount) {
        SetNumberOfRowsNotification notification = SetNumberOfRowsNotification.newBuilder()
                .setSchemaName(vTable.getSchema().getName())
                .setVTableName(vTable.getName())
                .setRowCount(rowCount)
                .build();
        // The callback runs once per node that could not be reached; the call returns without
        // waiting for delivery.
        NetworkService.instance().sendToAllNodes(notification, ChannelFutureUtils.doOnError(
                () -> LOGGER.warn("Unable to send the row count of {} to a node", vTable.getFullName())));
    }
}
