/*
 * Handles a kill notification on a node, on a pool thread, by killing the request locally. The
 * node that sent the notification has already killed it locally, so KillQueryManager reports it as
 * killed, and the kill is skipped there.
 */
package io.lornelix.server.operation.kill_query;

import io.lornelix.KillQueryManager;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.KillQueryNotification;

/**
 * Node side of a kill: stops the queries and loads this node runs for the request.
 */
public class KillQueryNodeOperation {

    @NetMessageHandler
    public static void executeKill(int masterNodeId, KillQueryNotification notification) {
        NodeServer.executeOnPool(() -> {
            if (!KillQueryManager.getInstance().isKilled(notification.getRequestUniqueId())) {
                KillQueryMasterOperation.killLocally(KillQueryMasterOperation.toKillContext(notification.getRequestUniqueId(),
                        notification.getReason(), notification.getMessage(), notification.hasTableFullName(),
                        notification.getTableFullName()));
            }
        });
    }
}
