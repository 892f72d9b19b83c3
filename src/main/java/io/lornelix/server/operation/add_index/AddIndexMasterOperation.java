/*
 * Adds an index across every cluster node from the master. It runs four broadcast phases in order:
 * definition, build (inserts), commit and done. Each phase sends a request, records how many tasks
 * were submitted, then blocks on a synchronizer in the shared AddIndexContext until node responses
 * arrive. The response handlers run on the master thread pool and reach that same context through
 * a request attribute, which is present only while execute runs. After each wait,
 * checkRequestError turns fatal errors, re-init, recorded errors or a kill into AddIndexException,
 * which skips the remaining phases and, in most cases, drops the partly built index.
 */
package io.lornelix.server.operation.add_index;

import io.lornelix.KillQueryManager;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.conf.ConfOtherOptions;
import io.lornelix.file.IO;
import io.lornelix.server.Client;
import io.lornelix.server.MasterThreadPool;
import io.lornelix.server.Request;
import io.lornelix.server.RequestApplyTopology;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.RequestLockHelper;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.AddIndexDefinitionErrorResponse;
import io.lornelix.server.net.message.AddIndexDefinitionRequest;
import io.lornelix.server.net.message.AddIndexDefinitionSuccessResponse;
import io.lornelix.server.net.message.AddIndexDoneRequest;
import io.lornelix.server.net.message.AddIndexDoneResponse;
import io.lornelix.server.net.message.AddIndexExecutedInsertsSummary;
import io.lornelix.server.net.message.AddIndexFeedback;
import io.lornelix.server.net.message.AddIndexInsertsExecutionError;
import io.lornelix.server.net.message.AddIndexRequest;
import io.lornelix.server.net.message.AddIndexResponse;
import io.lornelix.server.net.message.CommitIndexRequest;
import io.lornelix.server.net.message.CommitIndexResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;
import io.lornelix.server.operation.common.FatalError;
import io.lornelix.server.operation.common.KillOperationHelper;
import io.lornelix.server.operation.drop_index.DropIndexMasterOperation;
import io.lornelix.server.operation.index_state.IndexStateMasterOperation;
import io.lornelix.server.operation.synchronize.SynchronizeMasterOperation;
import io.lornelix.tree.SQL;

import java.io.IOException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AddIndexMasterOperation
{
    private static final Logger LOGGER = LogManager.getLogger(AddIndexMasterOperation.class);

    /**
     * The context attribute is set before any message is sent because every handler looks it up by
     * this key. Removing it in finally turns late responses into no-ops through ifPresent.
     * preAddIndex runs before the write-protected section, and all four phases run inside it.
     */
    public static void execute(Request request)
        throws Exception
    {
        AddIndexContext addIndexContext = new AddIndexContext();
        request.setAttribute("io.lornelix.server.operation.add_index.AddIndexContext", addIndexContext);

        try {
            preAddIndex(request);
            RequestLockHelper.executeWriteProtected(request, () -> performAddIndex(request, addIndexContext), false);
        } finally {
            request.removeAttribute("io.lornelix.server.operation.add_index.AddIndexContext");
        }
    }

    /**
     * Both steps may issue further requests of their own, so they run here, before the
     * write-protected section starts.
     */
    private static void preAddIndex(Request request)
        throws Exception
    {
        VTable vTable = request.getSql().getVTable();

        // External tables that already have indexes are synchronized first when the option is enabled
        boolean needSynchronization =
                ConfOtherOptions.EXTERNAL_SYNC_INDEX_CONSISTENCY_ENABLE.getBoolean()
                    && vTable.isExternal() && vTable.getIndexCount() > 0;
        if (needSynchronization) {
            SynchronizeMasterOperation.execute(request);
        }

        // When the topology reports a forced commit is needed, a hidden COMMIT on the table's
        // quoted full name runs before the index work begins.
        if (RequestApplyTopology.needForceCommit(vTable)) {
            RequestHelper.executeHiddenRequest(request, "COMMIT " + vTable.getQuotedFullName());
        }
    }

    /**
     * Checks existing indexes, then runs the phases strictly in order, since each phase assumes
     * the nodes finished the previous one.
     */
    private static void performAddIndex(Request request, AddIndexContext context)
        throws IOException
    {
        SQL sql = request.getSql();
        IndexStateMasterOperation.checkIndexes(request, sql.getVTable());
        // In case of external and not on the same as the table.
        // The "insert" part only occurs on one node
        boolean singleWorker = sql.getVTable().hasFlag(VTable.Flag.EXTERNAL) && (sql.getTable() == null);
        String checkpointFilename = sql.getVTable().getCheckpointFilename(sql.getNameInsert());
        // Captured before any phase so postAddIndex can tell whether adding this index moved the
        // table out of the limited state.
        boolean isLimitedBefore = sql.getVTable().isLimited();

        try {
            // The checkpoint file exists only while the phases run, and the finally block deletes
            // it on success, on AddIndexException and on any other exception.
            IO.touch(checkpointFilename);

            addIndexDefinition(request, context);
            addIndex(request, context, singleWorker);
            commitIndex(request, context);
            addIndexDone(request, context);

            postAddIndex(request, isLimitedBefore);
        } catch (AddIndexException e) {
            // Only AddIndexException is handled here. An IOException or runtime exception
            // propagates after the checkpoint is deleted, and no rollback drop is attempted.
            handleAddIndexException(request, context, e);
        } finally {
            IO.delete(checkpointFilename);
        }
    }

    private static void addIndexDefinition(Request request, AddIndexContext context)
        throws IOException, AddIndexException
    {
        // The node count is stored in the context before waiting, and the definition handlers
        // report completions to that same context.
        int submittedNodes = sendAddIndexDefinitionRequest(request, context);
        context.setSubmittedNodes(submittedNodes);

        request.waitFinished(context.addIndexDefinitionFinishedSynchronizer());

        checkRequestError(request, context);
    }

    private static int sendAddIndexDefinitionRequest(Request request, AddIndexContext context)
    {
        QueryInfo info = request.getInfos();
        SQL sql = request.getSql();

        AddIndexDefinitionRequest addIndexDefinitionRequest = AddIndexDefinitionRequest.newBuilder()
            .setRequestUniqueId(info.getUniqueId())
            .setUser(sql.getUser())
            .setSessionId(sql.getHiveSessionId())
            .setStatement(request.getStatement())
            .setIndexName(sql.getNameInsert())
            .build();

        // A failed send on a channel calls addIndexDefinitionFinished, just as a response would,
        // so the failure reaches the context that the wait depends on.
        int taskCount = NetworkService.instance()
            .sendToAllNodes(
                addIndexDefinitionRequest,
                ChannelFutureUtils.doOnError(context::addIndexDefinitionFinished));
        // Adds to the query's submitted-task count, and every response handler except the feedback
        // and executed-summary ones increments the finished count to match.
        info.addSubmittedTask(taskCount);
        return taskCount;
    }

    private static void addIndex(Request request, AddIndexContext context, boolean singleWorker)
        throws IOException, AddIndexException
    {
        // Waits twice: first for every node's AddIndexResponse carrying submitted insert counters,
        // then for the executed-insert summaries. Errors are checked in between, so a failed
        // submission never waits on execution.
        int submittedNodes = sendAddIndexRequest(request, context, singleWorker);
        // Receives whatever count the chosen send method returned, from the single-node or the
        // all-nodes path.
        context.setSubmittedAddIndex(submittedNodes);

        request.waitFinished(context.addIndexFinishedSynchronizer());

        checkRequestError(request, context);

        request.waitFinished(context.executedInsertsSynchronizer());

        checkRequestError(request, context);
    }

    private static int sendAddIndexRequest(Request request, AddIndexContext context, boolean singleWorker)
    {
        QueryInfo info = request.getInfos();
        SQL sql = request.getSql();

        AddIndexRequest addIndexRequest = AddIndexRequest.newBuilder()
            .setRequestUniqueId(info.getUniqueId())
            .setUser(sql.getUser())
            .setSessionId(sql.getHiveSessionId())
            .setStatement(request.getStatement())
            .setIndexName(sql.getNameInsert())
            .build();

        int taskCount;
        if (singleWorker) {
            // A failed send reports to addNodeSubmittedInserts, the same context method that
            // onAddIndexResponse later feeds with counters.
            taskCount = NetworkService.instance()
                .sendToOneRandomNode(
                    addIndexRequest,
                    ChannelFutureUtils.doOnError(context::addNodeSubmittedInserts));
        } else {
            taskCount = NetworkService.instance()
                .sendToAllNodes(
                    addIndexRequest,
                    ChannelFutureUtils.doOnError(context::addNodeSubmittedInserts));
        }
        info.addSubmittedTask(taskCount);
        return taskCount;
    }

    private static void commitIndex(Request request, AddIndexContext context)
        throws IOException, AddIndexException
    {
        SQL sql = request.getSql();
        // The new index is looked up on the VTable by the insert name, which the definition phase
        // has already broadcast.
        Table newIndex = sql.getVTable().getTable(sql.getNameInsert());

        // todo: introduce specific exception when time-out is reached
        newIndex.setFlag(Table.Flag.TABLE_COMMITING, true);
        try {
            sendCommitIndexRequest(request, context);
            request.waitFinished(
                context.commitIndexFinishedSynchronizer(),
                -1L,
                30000);
        } finally {
            newIndex.setFlag(Table.Flag.TABLE_COMMITING, false);
        }

        // Errors are checked only after the flag is cleared, so an exception here never leaves the
        // index marked as committing.
        checkRequestError(request, context);
    }

    private static void sendCommitIndexRequest(Request request, AddIndexContext context)
    {
        QueryInfo info = request.getInfos();
        SQL sql = request.getSql();
        VTable vTable = sql.getVTable();

        // The commit and done requests name the index by schema, table and index name plus the
        // master node id. The earlier phases instead carry user, session and statement.
        CommitIndexRequest commitIndexRequest = CommitIndexRequest.newBuilder()
            .setRequestUniqueId(info.getUniqueId())
            .setMasterNodeId(Client.get().getNodeIdentifier())
            .setSchemaName(vTable.getSchema().getName())
            .setTableName(vTable.getName())
            .setIndexName(sql.getNameInsert())
            .build();

        int taskCount = NetworkService.instance()
            .sendToAllNodes(
                commitIndexRequest,
                ChannelFutureUtils.doOnError(context::commitIndexFinished));
        info.addSubmittedTask(taskCount);
    }

    private static void addIndexDone(Request request, AddIndexContext context)
        throws IOException, AddIndexException
    {
        // Is the final broadcast, using the same send, wait and check pattern as the other phases.
        sendAddIndexDoneRequest(request, context);

        request.waitFinished(context.addIndexDoneFinishedSynchronizer());

        checkRequestError(request, context);
    }

    private static void sendAddIndexDoneRequest(Request request, AddIndexContext context)
    {
        QueryInfo info = request.getInfos();
        SQL sql = request.getSql();
        VTable vTable = sql.getVTable();

        AddIndexDoneRequest addIndexDoneRequest = AddIndexDoneRequest.newBuilder()
            .setRequestUniqueId(info.getUniqueId())
            .setMasterNodeId(Client.get().getNodeIdentifier())
            .setSchemaName(vTable.getSchema().getName())
            .setTableName(vTable.getName())
            .setIndexName(sql.getNameInsert())
            .build();

        int taskCount = NetworkService.instance()
            .sendToAllNodes(
                addIndexDoneRequest,
                ChannelFutureUtils.doOnError(context::addIndexDoneFinished));
        info.addSubmittedTask(taskCount);
    }

    /**
     * Runs only after all four phases succeeded.
     */
    private static void postAddIndex(Request request, boolean isLimitedBefore)
        throws IOException
    {
        QueryInfo info = request.getInfos();
        SQL sql = request.getSql();

        // The index named "default_index" is dropped when the table was limited before this
        // operation and no longer is. The drop variant used does not take write protection,
        // because this code already runs inside it.
        if (isLimitedBefore && ! sql.getVTable().isLimited()) {
            DropIndexMasterOperation.executeDropIndexWithoutWriteProtected(request, "default_index");
        }
        if (sql.getVTable().isDimensionTable()) {
            info.getAddIndexStatus().setIsDimensionTable();
        }
    }

    /**
     * Checks run in a fixed order: fatal error, re-init, recorded error, then kill. A fatal error
     * goes to KillOperationHelper with the AddIndexException constructor as the exception factory.
     */
    private static void checkRequestError(Request request, AddIndexContext context)
        throws AddIndexException, IOException
    {
        FatalError fatalError = context.fatalError();
        if (null != fatalError) {
            KillOperationHelper.killOnFatalError(request, fatalError, AddIndexException::new);
        }
        if (request.isInterruptedByReInit()) {
            throw new AddIndexException("Add-index failed due to re-init interruption");
        }
        if (request.hasError()) {
            throw new AddIndexException("Add-index failed due to error: " + request.getErrorMessage());
        }
        if (request.isKilled()) {
            throw new AddIndexException("Add-index failed, request killed");
        }
    }

    private static void handleAddIndexException(
        Request request,
        AddIndexContext context,
        AddIndexException exception)
        throws IOException
    {
        // If an alter table add index process fails, it is possible that the
        // index has been created on some or all of the nodes.
        // In order to keep the state consistent, we trigger a drop index
        // command.

        SQL sql = request.getSql();
        // No rollback is started on re-init.
        if (request.isInterruptedByReInit()) {
            LOGGER.error(
                "Add index '{}' on '{}' failed due to re-init; no rollback started",
                sql.getNameInsert(),
                sql.getVTable().getFullName(),
                exception);
        } else if (context.isNameAlreadyExists()) {
            LOGGER.error(
                "Add index '{}' on '{}' failed due to index name already existing; no rollback started",
                sql.getNameInsert(),
                sql.getVTable().getFullName(),
                exception);
        } else {
            LOGGER.error(
                "Add index '{}' on '{}' failed; rollback to prevent index being inconsistent through the cluster",
                sql.getNameInsert(),
                sql.getVTable().getFullName(),
                exception);
            // The drop uses the variant without write protection, because this runs inside
            // performAddIndex's protected section.
            DropIndexMasterOperation.executeDropIndexWithoutWriteProtected(request, sql.getNameInsert());
        }
    }

    /**
     * Handlers hand their work to the master thread pool. This one counts the task as finished and
     * then signals definition completion to the context.
     */
    @RequestNetMessageHandler
    public static void onAddIndexDefinitionSuccessfulResponse(
        int nodeId,
        Request request,
        AddIndexDefinitionSuccessResponse response)
    {
        MasterThreadPool.executeAsync(() -> {
            request
                .getInfos()
                .incrementFinishedTask();
            request
                .<AddIndexContext>getAttribute("io.lornelix.server.operation.add_index.AddIndexContext")
                .ifPresent(AddIndexContext::addIndexDefinitionFinished);
        });
    }

    @RequestNetMessageHandler
    public static void onAddIndexDefinitionErrorResponse(
        int nodeId,
        Request request,
        AddIndexDefinitionErrorResponse response)
    {
        MasterThreadPool.executeAsync(() -> {
            // The error is recorded on the request before the context is signalled, so the woken
            // waiter sees it in checkRequestError.
            RequestHelper.handleError(request, response.getErrorMessage(), Level.ERROR);
            request
                .getInfos()
                .incrementFinishedTask();
            request
                .<AddIndexContext>getAttribute("io.lornelix.server.operation.add_index.AddIndexContext")
                .ifPresent(addIndexContext -> addIndexContext.addIndexDefinitionFinished(response.getErrorType()));
        });
    }

    @RequestNetMessageHandler
    public static void onAddIndexFeedback(int nodeId, Request request, AddIndexFeedback feedback)
    {
        MasterThreadPool.executeAsync(() -> {
            if (feedback.hasErrorMessage()) {
                RequestHelper.handleError(request, feedback.getErrorMessage(), Level.ERROR);
            }
            QueryInfo info = request.getInfos();
            if (feedback.hasExternalInfo()) {
                // External execution info marks the query as delegated before the details are
                // merged.
                info.setDelegate(true);
                info.updateExternalExecution(feedback.getExternalInfo());
            }
            info.updateAddIndexStatus(
                false,
                nodeId,
                feedback.getInsertedLines(),
                feedback.getTotalLines());
        });
    }

    @RequestNetMessageHandler
    public static void onAddIndexResponse(int nodeId, Request request, AddIndexResponse response)
    {
        MasterThreadPool.executeAsync(() -> {
            // The error is recorded before the context receives the counters, so it is visible
            // once the build wait is released.
            if (response.hasErrorMessage()) {
                RequestHelper.handleError(request, response.getErrorMessage(), Level.ERROR);
            }
            request
                .getInfos()
                .incrementFinishedTask();
            request
                .<AddIndexContext>getAttribute("io.lornelix.server.operation.add_index.AddIndexContext")
                .ifPresent(context -> context.addNodeSubmittedInserts(response.getSubmittedInsertCountersMap()));
        });
    }

    @RequestNetMessageHandler
    public static void onAddIndexExecutedInsertsSummary(int nodeId,
        Request request,
        AddIndexExecutedInsertsSummary executedInsertsSummary)
    {
        // Records only this node's executed insert count and leaves the finished-task counter
        // unchanged.
        MasterThreadPool.executeAsync(() -> request
            .<AddIndexContext>getAttribute("io.lornelix.server.operation.add_index.AddIndexContext")
            .ifPresent(context -> context
                .addNodeExecutedInserts(nodeId, executedInsertsSummary.getExecutedInsertCount())));
    }

    @RequestNetMessageHandler
    public static void onAddIndexInsertsExecutionError(int nodeId, Request request,
        AddIndexInsertsExecutionError addIndexInsertsExecutionError)
    {
        MasterThreadPool.executeAsync(() -> {
            // The message is recorded on the request first, and the context is then updated with
            // the node's failure.
            RequestHelper.handleError(request, addIndexInsertsExecutionError.getErrorMessage(), Level.ERROR);
            request
                .<AddIndexContext>getAttribute("io.lornelix.server.operation.add_index.AddIndexContext")
                .ifPresent(context ->
                    updateContextOnAddIndexInsertsExecutionError(context, nodeId, addIndexInsertsExecutionError));
        });
    }

    private static void updateContextOnAddIndexInsertsExecutionError(
        AddIndexContext context,
        int nodeId,
        AddIndexInsertsExecutionError error)
    {
        // An index-too-big error becomes a FatalError with kill reason INDEX_TOO_BIG, which
        // checkRequestError handles before any other condition.
        if (error.getIndexTooBig()) {
            context.setFatalError(new FatalError(KillQueryManager.KillReason.INDEX_TOO_BIG, error.getErrorMessage()));
        }
        // The node is marked as failed whether or not the error was fatal.
        context.addNodeInsertExecutionInError(nodeId);
    }

    @RequestNetMessageHandler
    public static void onCommitIndexResponse(
        int nodeId,
        Request request,
        CommitIndexResponse commitIndexResponse
    )
    {
        // Follows the same order as the other handlers: any error first, then the finished count,
        // then the commit signal that releases commitIndex.
        MasterThreadPool.executeAsync(() -> {
            if (commitIndexResponse.hasErrorMessage()) {
                RequestHelper.handleError(request, commitIndexResponse.getErrorMessage(), Level.ERROR);
            }
            request
                .getInfos()
                .incrementFinishedTask();
            request
                .<AddIndexContext>getAttribute("io.lornelix.server.operation.add_index.AddIndexContext")
                .ifPresent(AddIndexContext::commitIndexFinished);
        });
    }

    @RequestNetMessageHandler
    public static void onAddIndexDoneResponse(
        int nodeId,
        Request request,
        AddIndexDoneResponse addIndexDoneResponse)
    {
        // Same order as the other handlers, ending with the signal that releases addIndexDone.
        MasterThreadPool.executeAsync(() -> {
            if (addIndexDoneResponse.hasErrorMessage()) {
                RequestHelper.handleError(request, addIndexDoneResponse.getErrorMessage(), Level.ERROR);
            }
            request
                .getInfos()
                .incrementFinishedTask();
            request
                .<AddIndexContext>getAttribute("io.lornelix.server.operation.add_index.AddIndexContext")
                .ifPresent(AddIndexContext::addIndexDoneFinished);
        });
    }

}
