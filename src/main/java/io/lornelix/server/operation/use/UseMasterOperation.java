package io.lornelix.server.operation.use;

import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.UseErrorResponse;
import io.lornelix.server.net.message.UseRequest;
import io.lornelix.server.net.message.UseSuccessfulResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;

import java.io.IOException;

import org.apache.hadoop.hive.ql.session.SessionState;

/**
 * Master side of USE: the schema becomes the current one of the session, here and on every node,
 * so that nodes parse the statements of the session alike.
 */
public class UseMasterOperation {

    public static void execute(Request request) throws Exception {
        execute(request, request.getSql().getSchema());
    }

    /**
     * Also run before a statement whose session schema was set when the request was built.
     */
    public static void execute(Request request, String schemaName) throws Exception {
        Schema schema = Schemas.get(schemaName);
        if (schema == null) {
            throw new IOException("Schema " + schemaName + " doesn't exist");
        }
        Schemas.setCurrentSchemaForSession(request.getSql().getHiveSessionId(), schema);
        SessionState sessionState = SessionState.get();
        if (sessionState != null) {
            sessionState.setCurrentDatabase(schema.getName());
        }
        performUse(request, schemaName);
    }

    private static void performUse(Request request, String schemaName) throws IOException {
        QueryInfo info = request.getInfos();
        UseRequest useRequest = UseRequest.newBuilder()
                .setRequestUniqueId(info.getUniqueId())
                .setSessionId(request.getSql().getHiveSessionId())
                .setSchemaName(schemaName)
                .build();
        int taskCount = NetworkService.instance().sendToAllNodes(useRequest,
                ChannelFutureUtils.doOnError(() -> onSendError(request)));
        info.addSubmittedTask(taskCount);
        // USE may come before the operation of the request, whose waits count its own tasks only.
        request.waitFinishedAndReset();
    }

    @RequestNetMessageHandler
    public static void onUseSuccessfulResponse(int nodeId, Request request, UseSuccessfulResponse response) {
        RequestIdentifier.finish(request, nodeId);
    }

    @RequestNetMessageHandler
    public static void onUseErrorResponse(int nodeId, Request request, UseErrorResponse response) {
        RequestHelper.setErrorFromNode(request, response.getErrorMessage(), nodeId);
        RequestIdentifier.finish(request, nodeId);
    }

    private static void onSendError(Request request) {
        request.setError("Cannot send USE request to node-server");
        request.finish();
    }
}
