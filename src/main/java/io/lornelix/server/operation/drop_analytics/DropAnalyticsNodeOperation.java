package io.lornelix.server.operation.drop_analytics;

import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.admin.AnalyserFactory;
import io.lornelix.admin.analyser.MetricsStore;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.DropAnalyticsErrorResponse;
import io.lornelix.server.net.message.DropAnalyticsRequest;
import io.lornelix.server.net.message.DropAnalyticsSuccessfulResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Node side of DROP ANALYTICS: drops the analyser plans and clears the usage metrics kept for the
 * table.
 */
public class DropAnalyticsNodeOperation {

    private static final Logger LOGGER = LogManager.getLogger(DropAnalyticsNodeOperation.class);

    @NetMessageHandler
    public static void executeDropAnalytics(int masterNodeId, DropAnalyticsRequest dropAnalyticsRequest) {
        NodeServer.executeOnPool(() -> doExecuteDropAnalytics(masterNodeId, dropAnalyticsRequest));
    }

    private static void doExecuteDropAnalytics(int masterNodeId, DropAnalyticsRequest dropAnalyticsRequest) {
        VTable vTable = null;
        try {
            vTable = Schemas.getVTable(dropAnalyticsRequest.getSchemaName(), dropAnalyticsRequest.getVTableName());
            if (null == vTable) {
                sendErrorResponse(masterNodeId, dropAnalyticsRequest, String.format("Cannot process DROP ANALYTICS operation, table `%s`.`%s` not found.",
                        dropAnalyticsRequest.getSchemaName(), dropAnalyticsRequest.getVTableName()));
                return;
            }
            AnalyserFactory.dropTable(vTable);
            new MetricsStore(vTable).clear();
            sendSuccessfulResponse(masterNodeId, dropAnalyticsRequest);
        } catch (Exception e) {
            String message = String.format("An error occurred during DROP ANALYTICS operation: %s", e.getMessage());
            LOGGER.error(message, e);
            sendErrorResponse(masterNodeId, dropAnalyticsRequest, message);
        }
    }

    private static void sendSuccessfulResponse(int masterNodeId, DropAnalyticsRequest dropAnalyticsRequest) {
        DropAnalyticsSuccessfulResponse response = DropAnalyticsSuccessfulResponse.newBuilder()
                .setRequestUniqueId(dropAnalyticsRequest.getRequestUniqueId())
                .build();
        NetworkService.instance().sendToNode(masterNodeId, response);
    }

    private static void sendErrorResponse(int masterNodeId, DropAnalyticsRequest dropAnalyticsRequest, String errorMessage) {
        DropAnalyticsErrorResponse response = DropAnalyticsErrorResponse.newBuilder()
                .setRequestUniqueId(dropAnalyticsRequest.getRequestUniqueId())
                .setErrorMessage(errorMessage)
                .build();
        NetworkService.instance().sendToNode(masterNodeId, response);
    }
}
