package io.lornelix.server.operation.kill_query;

import io.lornelix.KillQueryManager;
import io.lornelix.server.Client;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.KillQueryNotification;
import io.lornelix.server.net.message.KillQueryRequest;
import io.lornelix.server.net.utils.ChannelFutureUtils;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Kills a request on the whole cluster. The master that issued the request (its id tells which:
 * node N numbers its requests from N * 1000000 + 1) tells every node to kill it; any other node
 * asks that master to.
 */
public class KillQueryMasterOperation {

    private static final Logger LOGGER = LogManager.getLogger(KillQueryMasterOperation.class);

    private static final int REQUESTS_PER_NODE = 1_000_000;

    public static void execute(KillQueryManager.KillContext killContext) {
        int ownerNodeId = (killContext.getUniqueId() - 1) / REQUESTS_PER_NODE;
        if (killContext.getUniqueId() <= 0 || ownerNodeId == Client.get().getNodeIdentifier()) {
            killOnAllNodes(killContext);
        } else {
            KillQueryRequest.Builder builder = KillQueryRequest.newBuilder()
                    .setRequestUniqueId(killContext.getUniqueId())
                    .setReason(killContext.getReason().name())
                    .setMessage(killContext.getMessage() == null ? "" : killContext.getMessage());
            killContext.getTableFullName().ifPresent(builder::setTableFullName);
            // The owner cannot be reached: the nodes are told here instead.
            NetworkService.instance().sendToNode(ownerNodeId, builder.build(),
                    ChannelFutureUtils.doOnError(() -> killOnAllNodes(killContext)));
        }
    }

    /**
     * The local kill comes first, so that this node stops at once; the nodes then get the kill,
     * this one included, which finds it already done.
     */
    private static void killOnAllNodes(KillQueryManager.KillContext killContext) {
        killLocally(killContext);
        KillQueryNotification.Builder builder = KillQueryNotification.newBuilder()
                .setRequestUniqueId(killContext.getUniqueId())
                .setReason(killContext.getReason().name())
                .setMessage(killContext.getMessage() == null ? "" : killContext.getMessage());
        killContext.getTableFullName().ifPresent(builder::setTableFullName);
        NetworkService.instance().sendToAllNodes(builder.build(), ChannelFutureUtils.doOnError(
                () -> LOGGER.warn("Unable to send the kill of request {} to a node", killContext.getUniqueId())));
    }

    static void killLocally(KillQueryManager.KillContext killContext) {
        try {
            KillQueryManager.getInstance().kill(killContext);
        } catch (IOException e) {
            LOGGER.error("Unable to kill request {}", killContext.getUniqueId(), e);
        }
    }

    static KillQueryManager.KillContext toKillContext(int uniqueId, String reason, String message, boolean hasTable, String table) {
        return new KillQueryManager.KillContext(uniqueId, KillQueryManager.KillReason.valueOf(reason), message,
                hasTable ? table : null);
    }

    /**
     * A node asks this master to kill one of its requests.
     */
    @NetMessageHandler
    public static void onKillQueryRequest(int nodeId, KillQueryRequest request) {
        NodeServer.executeOnPool(() -> killOnAllNodes(toKillContext(request.getRequestUniqueId(), request.getReason(),
                request.getMessage(), request.hasTableFullName(), request.getTableFullName())));
    }
}
