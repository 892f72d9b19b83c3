/*
 * Coordinates a DELETE in two phases across all nodes. A DeleteContext is stored on the Request as
 * an attribute keyed by its class name, so the annotated handlers, which only receive the Request,
 * can update it; it is removed when execute ends. Under write protection the method checks indexes
 * and broadcasts a DeleteRequest. It then waits on the context's started synchronizer while nodes
 * report how many delete queries they launched, and after that waits on the finished synchronizer
 * while those queries report completion. QueryInfo counts one task per node plus one per reported
 * delete query. After each wait, checkRequestError turns re-init, an error or a kill into a
 * DeleteException, which is logged and not rethrown.
 */
package io.lornelix.server.operation.delete;

import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.RequestLockHelper;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.DeleteErrorResponse;
import io.lornelix.server.net.message.DeleteQueryFinishedNotification;
import io.lornelix.server.net.message.DeleteRequest;
import io.lornelix.server.net.message.DeleteStartedResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;
import io.lornelix.server.operation.index_state.IndexStateMasterOperation;
import io.lornelix.tree.SQL;

import java.io.IOException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeleteMasterOperation {

    private static final Logger LOGGER = LogManager.getLogger(DeleteMasterOperation.class);

    public static void execute(Request request) throws Exception {
        DeleteContext deleteContext = new DeleteContext();
        // Handlers find the context under this key. If the key is missing, their ifPresent calls
        // do nothing.
        request.setAttribute(DeleteContext.class.getName(), deleteContext);
        try {
            RequestLockHelper.executeWriteProtected(request, () -> executeDelete(request, deleteContext), false);
        } finally {
            // Removed even when the locked section throws. Replies that arrive later still update
            // the task counters but no longer touch the context.
            request.removeAttribute(DeleteContext.class.getName());
        }
    }

    private static void executeDelete(Request request, DeleteContext context) throws IOException {
        SQL sql = request.getSql();
        try {
            // Check if indexes are in correct mode
            IndexStateMasterOperation.checkIndexes(request, sql.getVTable());

            // Send DeleteRequest to all nodes and wait DeleteStartedResponse from them
            int submittedNodes = sendDeleteRequest(request, context);
            // The context learns how many nodes were reached before the first wait starts.
            context.setSubmittedNodes(submittedNodes);
            // The first phase is fed by onDeleteStartedResponse, onDeleteErrorResponse and
            // onSendError.
            request.waitFinished(context.startedDeleteQuerySynchronizer());
            // Checked between phases so that the second wait is not entered after a node error, a
            // re-init or a kill.
            checkRequestError(request);

            // Wait DeleteQueryFinishedNotification from all nodes
            request.waitFinished(context.finishedDeleteQuerySynchronizer());
            checkRequestError(request);
        } catch (DeleteException e) {
            // Swallowing the exception leaves the outcome in the request's own error state, which
            // the handlers set through RequestHelper.handleError.
            LOGGER.error("Delete on '{}' failed", sql.getVTable().getFullName(), e);
        }
    }

    private static int sendDeleteRequest(Request request, DeleteContext context) {
        SQL sql = request.getSql();
        DeleteRequest deleteRequest =
                DeleteRequest
                        .newBuilder()
                        .setRequestUniqueId(request.getInfos().getUniqueId())
                        .setUser(sql.getUser())
                        .setSessionId(sql.getHiveSessionId())
                        .setStatement(request.getStatement())
                        .build();

        int submittedNodes = NetworkService.instance().sendToAllNodes(deleteRequest,
                ChannelFutureUtils.doOnError(() -> onSendError(request, context)));
        // One submitted task is added per reached node. Each is later matched by one
        // incrementFinishedTask, from a started reply, an error reply or onSendError.
        request.getInfos().addSubmittedTask(submittedNodes);
        return submittedNodes;
    }

    private static void onSendError(Request request, DeleteContext context) {
        // A failed send is counted the same way as an error reply from that node: the request gets
        // an error, the node's task is finished, and the context records one node on error.
        RequestHelper.handleError(request, "Unable to send DeleteRequest to one node", Level.ERROR);
        request.getInfos().incrementFinishedTask();
        context.addDeleteOnError();
    }

    private static void checkRequestError(Request request) throws DeleteException {
        // The order decides the message: re-init is reported before an error, and an error before
        // a kill.
        if (request.isInterruptedByReInit()) {
            throw new DeleteException("Delete failed due to re-init interruption");
        } else if (request.hasError()) {
            throw new DeleteException("Delete failed due to error: " + request.getErrorMessage());
        } else if (request.isKilled()) {
            throw new DeleteException("Delete failed, request killed");
        }
    }

    @RequestNetMessageHandler
    public static void onDeleteStartedResponse(int nodeId, Request request, DeleteStartedResponse response) {
        // For example, a node that started 3 delete queries closes its own node task (finished +1)
        // and opens 3 more (submitted +3). Each of those is closed by a later finished
        // notification.
        request.getInfos().incrementFinishedTask();
        request.getInfos().addSubmittedTask(response.getDeleteQueriesCount());
        request.<DeleteContext>getAttribute(DeleteContext.class.getName()).ifPresent(
                context -> context.addStartedDeleteQueries(nodeId, response.getDeleteQueriesCount())
        );
    }

    @RequestNetMessageHandler
    public static void onDeleteErrorResponse(int nodeId, Request request, DeleteErrorResponse response) {
        // An error reply closes the node's task without adding query tasks, because that node
        // started no queries.
        RequestHelper.handleError(request, response.getErrorMessage(), Level.ERROR);
        request.getInfos().incrementFinishedTask();
        request.<DeleteContext>getAttribute(DeleteContext.class.getName()).ifPresent(DeleteContext::addDeleteOnError);
    }

    @RequestNetMessageHandler
    public static void onDeleteQueryFinishedNotification(int nodeId, Request request, DeleteQueryFinishedNotification notification) {
        // A query that finished with an error still counts as finished, so the second phase can
        // complete; the error is kept on the request.
        if (notification.hasErrorMessage()) {
            RequestHelper.handleError(request, notification.getErrorMessage(), Level.ERROR);
        }
        request.getInfos().incrementFinishedTask();
        request.<DeleteContext>getAttribute(DeleteContext.class.getName()).ifPresent(
                context -> context.incrementFinishedDeleteQuery(nodeId)
        );
    }
}
