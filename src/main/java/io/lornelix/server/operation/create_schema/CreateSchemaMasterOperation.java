/*
 * Sends one create-schema request naming the schema to all nodes and blocks until each has
 * answered. A success or error reply is counted per node through RequestIdentifier.finish, and an
 * error reply records the node's message first. A send failure sets an error and finishes the
 * whole request. Unlike the compact and create-table operations, no write-protected step wraps the
 * send.
 */
package io.lornelix.server.operation.create_schema;

import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.CreateSchemaErrorResponse;
import io.lornelix.server.net.message.CreateSchemaRequest;
import io.lornelix.server.net.message.CreateSchemaSuccessfulResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;

import java.io.IOException;

/**
 * Master side of CREATE SCHEMA: every node creates the schema.
 */
public class CreateSchemaMasterOperation {

    public static void execute(Request request) throws Exception {
        // getSchema supplies the name put into the message, so without it there is nothing to
        // create.
        if (request.getSql().getSchema() == null) {
            throw new IOException("Schema to create not available");
        }
        performCreateSchema(request);
    }

    private static void performCreateSchema(Request request) throws IOException {
        QueryInfo info = request.getInfos();
        CreateSchemaRequest createSchemaRequest = CreateSchemaRequest.newBuilder()
                .setRequestUniqueId(info.getUniqueId())
                .setSchemaName(request.getSql().getSchema())
                .build();
        int taskCount = NetworkService.instance().sendToAllNodes(createSchemaRequest,
                ChannelFutureUtils.doOnError(() -> onSendError(request)));
        // One task per node the request was sent to, which is the number of replies to wait for.
        info.addSubmittedTask(taskCount);
        request.waitFinished();
    }

    @RequestNetMessageHandler
    public static void onCreateSchemaSuccessfulResponse(int nodeId, Request request, CreateSchemaSuccessfulResponse response) {
        RequestIdentifier.finish(request, nodeId);
    }

    @RequestNetMessageHandler
    public static void onCreateSchemaErrorResponse(int nodeId, Request request, CreateSchemaErrorResponse response) {
        RequestHelper.setErrorFromNode(request, response.getErrorMessage(), nodeId);
        RequestIdentifier.finish(request, nodeId);
    }

    private static void onSendError(Request request) {
        request.setError("Cannot send CREATE SCHEMA request to node-server");
        request.finish();
    }
}
