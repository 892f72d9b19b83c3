package io.lornelix.server.operation.select;

import io.lornelix.KillQueryManager;
import io.lornelix.server.Client;
import io.lornelix.server.Cluster;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.SelectRequest;
import io.lornelix.server.operation.kill_query.KillQueryMasterOperation;
import io.lornelix.server.query.Queries;
import io.lornelix.tree.SQL;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Node side of SELECT: parses the statement with the indexes the master chose, then starts one
 * query per sub-request and one for the root request. Each query streams its rows to the master
 * and ends with a finish response.
 */
public class SelectNodeOperation {

    private static final Logger LOGGER = LogManager.getLogger(SelectNodeOperation.class);

    @NetMessageHandler
    public static void executeSelect(int masterNodeId, SelectRequest request) {
        NodeServer.executeOnPool(() -> doExecuteSelect(masterNodeId, request));
    }

    private static void doExecuteSelect(int masterNodeId, SelectRequest request) {
        int requestId = request.getRequestUniqueId();
        try {
            SQL sql = SQL.create(request.getStatement(), new ArrayList<>(request.getIndexesList()), false, request.getUser(), false,
                    request.getSessionId());
            if (StringUtils.isNotEmpty(sql.getError())) {
                fail(requestId, sql.getError());
                return;
            }
            Cluster.getInstance().getRequestManager().addRequest(masterNodeId, requestId, Client.get().getNodeIdentifier(), sql);
            for (int i = 0; i < sql.getRootSubQueriesCount(); i++) {
                Queries.startQuery(Queries.createQuery(sql.getRootSubQuery(i), requestId, i + 1, masterNodeId));
            }
            Queries.startQuery(Queries.createQuery(sql, requestId, 0, masterNodeId));
        } catch (Exception e) {
            LOGGER.error("SELECT of request {} failed", requestId, e);
            fail(requestId, e.getMessage());
        }
    }

    /**
     * The master waits for every node and sub-request: a node that cannot run the select kills
     * the request, which ends those waits.
     */
    private static void fail(int requestId, String error) {
        KillQueryMasterOperation.execute(new KillQueryManager.KillContext(requestId, KillQueryManager.KillReason.FATAL_ERROR,
                "SELECT failed on node " + Client.get().getNodeIdentifier() + ": " + error));
    }
}
