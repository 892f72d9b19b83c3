/*
 * Runs a DROP SCHEMA from the frontend side. It first gathers the directory of every table in the
 * schema plus the schema's own directory. It then sends one drop request to all node-servers and
 * blocks until every submitted task is finished, and only afterwards deletes the gathered
 * directories locally. Node replies arrive through the two response handlers, which record any
 * error and finish that node's task; a send failure finishes the whole request instead.
 */
package io.lornelix.server.operation.drop_schema;

import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.file.IO;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.DropSchemaErrorResponse;
import io.lornelix.server.net.message.DropSchemaRequest;
import io.lornelix.server.net.message.DropSchemaSuccessfulResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DropSchemaMasterOperation {
    private static final Logger LOGGER = LogManager.getLogger(DropSchemaMasterOperation.class);

    /**
     * The folder list is built before any node is asked to drop, so the paths come from the schema
     * as it still stands.
     */
    public static void execute(Request request) throws Exception {
        List<String> foldersToDrop = preDropSchema(request);
        executeDropSchema(request);
        postDropSchema(foldersToDrop);
    }

    private static List<String> preDropSchema(Request request) {
        // Compute all folder to clean up
        Schema schema = Schemas.get(request.getSql().getSchema());
        List<String> foldersToDrop = schema
            .getAllVTables()
            .stream()
            .map(VTable::getDirPath)
            .collect(Collectors.toList());

        // The schema directory is appended after all of its tables' directories, so the cleanup
        // loop removes table folders before their parent.
        foldersToDrop.add(schema.getDirPath());

        return foldersToDrop;
    }

    private static void executeDropSchema(Request request) throws IOException {
        DropSchemaRequest dropSchemaRequest = DropSchemaRequest.newBuilder()
            .setRequestUniqueId(request.getInfos().getUniqueId())
            .setSchemaName(request.getSql().getSchema())
            .build();

        // The count of sends is registered as submitted tasks, which the response handlers finish
        // one per node, letting waitFinished return once all replies are in.
        int taskCount = NetworkService.instance()
            .sendToAllNodes(dropSchemaRequest, ChannelFutureUtils.doOnError(() -> onSendError(request)));
        request.getInfos().addSubmittedTask(taskCount);

        // Wait that all node-servers have removed this schema
        request.waitFinished();
    }

    /**
     * A failed deletion does not stop the loop, so the remaining folders are still attempted.
     * Every failure is logged, but only the last exception is rethrown.
     */
    private static void postDropSchema(List<String> foldersToDrop) throws IOException {
        IOException ioException = null;

        // Remove all data files on frontend side
        for (String folder : foldersToDrop) {
            try {
                if (IO.fileExists(folder)) {
                    IO.deleteDirectory(folder);
                }
            } catch (IOException e) {
                LOGGER.error("Unable to delete folder: {}", folder);
                ioException = e;
            }
        }

        // Forward lastly found exception during folder clean up
        if (ioException != null) {
            throw ioException;
        }
    }

    @RequestNetMessageHandler
    public static void onDropSchemaSuccessfulResponse(
        int nodeId,
        Request request,
        DropSchemaSuccessfulResponse response
    ) {
        // Drop has been performed successfully => mark the task as finished
        RequestIdentifier.finish(request, nodeId);
    }

    @RequestNetMessageHandler
    public static void onDropSchemaErrorResponse(int nodeId, Request request, DropSchemaErrorResponse response) {
        // Set response error and mark the task as finished
        RequestHelper.setErrorFromNode(request, response.getErrorMessage(), nodeId);
        // An error reply still finishes the node's task, so the frontend's wait is not left
        // hanging on a failed node.
        RequestIdentifier.finish(request, nodeId);
    }

    /**
     * Finishing the whole request here, rather than one node's task, ends the wait even though
     * that node will never reply.
     */
    private static void onSendError(Request request) {
        request.setError("Cannot send DROP SCHEMA request to node-server");
        request.finish();
    }
}
