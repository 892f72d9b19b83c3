/*
 * Runs a load from the master side. Each public entry point stores a LoadOperationContext under a
 * fixed request attribute and sends load work to nodes according to the data format. It records
 * how many loads were submitted, then blocks until the loads and their inserts are reported done.
 * Node replies arrive through the annotated handlers, which run on the master thread pool. They
 * fold each reply into the request's load status and, while the attribute is still set, update the
 * shared context with counters, errors or a fatal error. After each wait, a recorded fatal error
 * kills the request.
 */
package io.lornelix.server.operation.load;

import io.lornelix.KillQueryManager;
import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.conf.ConfLimitOptions;
import io.lornelix.conf.ConfOtherOptions;
import io.lornelix.exception.IndexTooBigException;
import io.lornelix.file.PartFile;
import io.lornelix.i18n.I18n;
import io.lornelix.jdbc.JDBCConnect;
import io.lornelix.server.ImportParameters;
import io.lornelix.server.Master;
import io.lornelix.server.MasterThreadPool;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.RequestLockHelper;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.load.FileLoadStatus;
import io.lornelix.server.load.LoadContext;
import io.lornelix.server.load.LoadHelper;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.LoadErrorResponse;
import io.lornelix.server.net.message.LoadExecutedInsertsSummary;
import io.lornelix.server.net.message.LoadFeedback;
import io.lornelix.server.net.message.LoadInsertsExecutionError;
import io.lornelix.server.net.message.LoadJdbcRequest;
import io.lornelix.server.net.message.LoadMemoryRequest;
import io.lornelix.server.net.message.LoadResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;
import io.lornelix.server.operation.common.FatalError;
import io.lornelix.server.operation.common.KillOperationHelper;
import io.lornelix.server.operation.index_state.IndexStateMasterOperation;
import io.lornelix.tree.LoadParameters;
import io.lornelix.tree.SQL;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntSupplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;

/**
 * All necessary operation to execute a load from the master.
 */
public class LoadMasterOperation {

    /**
     * Used as the error text when a fatal status carries a null or empty error message.
     */
    private static final String DEFAULT_KILL_MESSAGE = "Load killed by user";

    /**
     * Execute a load by the master
     */
    public static void execute(Request request) throws Exception {
        // The context must be registered before any load is sent, because every reply handler
        // below finds it through this same attribute key.
        LoadOperationContext context = new LoadOperationContext();
        request.setAttribute("io.lornelix.server.operation.load.LoadContext", context);
        try {
            // Sending and waiting run under the request's read protection; the commit step runs
            // only after that returns without throwing.
            RequestLockHelper.executeReadProtected(
                    request,
                    () -> performLoad(request, context)
            );
            // Runs outside the read-protected section, and only on the execute path; the import
            // paths below never commit here.
            commitIfNeeded(request);
        } finally {
            // Removing the attribute in finally means replies that arrive after the request ends
            // no longer find a context, so they only update the request's load info.
            request.removeAttribute("io.lornelix.server.operation.load.LoadContext");
        }
    }

    /**
     * Loads each listed file into the given table using the import parameters, drawing one node id
     * per file from a round-robin supplier. Unlike execute, it takes no read protection, does no
     * index check, does not add load infos and does not commit.
     */
    public static void executeForImport(Request request, Schemas.SchemaTable schemaTable, ImportParameters importParameters, List<String> filesToImport) throws Exception {
        LoadOperationContext context = new LoadOperationContext();
        request.setAttribute("io.lornelix.server.operation.load.LoadContext", context);
        try {
            IntSupplier nodeSupplier = NetworkService.instance().createRoundRobinNodeSupplier();
            int submittedLoads = 0;

            for (String fileToImport : filesToImport) {
                // Each call returns a count of submitted loads, and these counts are summed over
                // all files.
                submittedLoads += LoadFileOperation.performLoadFileForImport(request, context, schemaTable, importParameters, nodeSupplier.getAsInt(), fileToImport);
            }
            // The total is stored on the context and added to the request's task count before
            // waiting, because the waits use synchronizers taken from this context.
            context.setSubmittedLoads(submittedLoads);
            request.getInfos().addSubmittedTask(submittedLoads);
            waitForLoadAndInserts(request, context);
        } finally {
            request.removeAttribute("io.lornelix.server.operation.load.LoadContext");
        }
    }

    /**
     * Same flow as the other import overload, but each PartFile is sent on its own, with no
     * separate table or import parameters.
     */
    public static void executeForImport(Request request, List<PartFile> partFiles) throws Exception {
        LoadOperationContext context = new LoadOperationContext();
        request.setAttribute("io.lornelix.server.operation.load.LoadContext", context);
        try {
            IntSupplier nodeSupplier = NetworkService.instance().createRoundRobinNodeSupplier();
            int submittedLoads = 0;
            for (PartFile partFile : partFiles) {
                submittedLoads += LoadFileOperation.performLoadFileForImport(request, context, nodeSupplier.getAsInt(), partFile);
            }

            context.setSubmittedLoads(submittedLoads);
            request.getInfos().addSubmittedTask(submittedLoads);
            waitForLoadAndInserts(request, context);
        } finally {
            request.removeAttribute("io.lornelix.server.operation.load.LoadContext");
        }
    }

    /**
     * Refuses to send anything when the index check fails or any table of the vtable is flagged
     * with a too-big current load. Otherwise it sends, records the submitted count and waits.
     */
    private static void performLoad(Request request, LoadOperationContext context) throws IOException {
        try {
            SQL sql = request.getSql();
            IndexStateMasterOperation.checkIndexes(request, sql.getVTable());
            for (Table table : sql.getVTable().getTables()) {
                if (table.isCurrentLoadIsTooBig()) {
                    throw new IndexTooBigException(table.getCurrentLoadTooBigError());
                }
            }

            int submittedLoads = sendLoads(request, context);
            context.setSubmittedLoads(submittedLoads);

            request.getInfos().addSubmittedTask(submittedLoads);
            waitForLoadAndInserts(request, context);
        } finally {
            // Load infos are added even when the index check, sending or waiting throws.
            request.addLoadInfos();
        }
    }

    /**
     * Returns the number of loads submitted. SELECT, MEMORY and JDBC each have their own path;
     * every other format is handled as a file load.
     */
    private static int sendLoads(Request request, LoadOperationContext context) throws IOException {
        switch (request.getSql().getLoadParameters().getDataFormat()) {
            case SELECT:
                return performLoadSelect(request);
            case MEMORY:
                return performLoadMemory(request, context);
            case JDBC:
                return performLoadJdbc(request, context);
            default:
                return LoadFileOperation.performFileLoad(request, context);
        }
    }

    /**
     * Runs the load's data sample as a hidden SELECT under the load's user. The master calls back
     * with the running request so its rows can be streamed into the load, then cleans that request
     * up.
     */
    private static int performLoadSelect(Request request) throws IOException {
        Master master = Master.get();
        String selectQuery = request.getSql().getLoadParameters().getDataSample();
        Request selectRequest = master.createHiddenRequest(selectQuery, request.getSql().getUser());
        // Forces the hidden request to run as a SELECT whatever its text parsed to.
        selectRequest.getSql().setOperation(SQL.Operation.SELECT);
        return master.executeProcessAndCleanRequest(selectRequest, runningRequest -> sendSelectedLines(request, runningRequest));
    }

    /**
     * A failed select is copied onto the load request as its error and raised as IOException, so
     * no rows are sent.
     */
    private static int sendSelectedLines(Request loadRequest, Request selectRequest) throws IOException {
        if (selectRequest.hasError()) {
            String message = "Can't perform select request. Error is : " + selectRequest.getErrorMessage();
            loadRequest.setError(message);
            throw new IOException(message);
        }

        // The session is opened in try-with-resources, so it is closed even when a send throws.
        // Its session count is read before closing and is returned as the number of submitted
        // loads.
        try (LoadSelectSession loadSelectSession = new LoadSelectSession(
                loadRequest.getInfos().getUniqueId(),
                loadRequest.getSql().getUser(), loadRequest.getSql().getVTable(),
                selectRequest.getSql().getSelectFieldType()
        )) {
            long chunkSize = ConfLimitOptions.REQUEST_RESULT_CHUNK_SIZE.getInt();
            List<Object[]> results;
            // Pulls result chunks of the configured size and stops at the first empty chunk.
            while (!(results = selectRequest.getResults(chunkSize)).isEmpty()) {
                loadSelectSession.send(results);
            }
            return loadSelectSession.sessionsCount();
        }
    }

    /**
     * Packs every in-memory row into one LoadMemoryRequest, with each row array becoming one
     * DataLine, and sends it to one random node. A send failure marks the load as in error on the
     * context, so the waits are not left pending on it.
     */
    private static int performLoadMemory(Request request, LoadOperationContext context) {
        QueryInfo info = request.getInfos();
        SQL sql = request.getSql();
        VTable vTable = sql.getVTable();
        LoadMemoryRequest.Builder builder = LoadMemoryRequest.newBuilder()
                .setRequestUniqueId(info.getUniqueId())
                .setUser(sql.getUser())
                .setSchemaName(vTable.getSchema().getName())
                .setVTableName(vTable.getName());
        sql.getLoadParameters().getData().stream()
                .map(Arrays::asList)
                .map(lines -> LoadMemoryRequest.DataLine.newBuilder().addAllLine(lines))
                .forEach(builder::addDataLines);
        return NetworkService.instance().sendToOneRandomNode(builder.build(), ChannelFutureUtils.doOnError(context::addLoadInError));
    }

    /**
     * Forwards the JDBC source and load options to one random node in a single message. A null
     * JDBC user, password or driver version is sent as an empty string; the URL and statement are
     * passed as they are.
     */
    private static int performLoadJdbc(Request request, LoadOperationContext context) {
        QueryInfo info = request.getInfos();
        SQL sql = request.getSql();
        VTable vTable = sql.getVTable();
        LoadParameters loadParameters = sql.getLoadParameters();
        JDBCConnect jdbcConnect = loadParameters.getDataJdbc();
        LoadJdbcRequest loadJdbcRequest = LoadJdbcRequest.newBuilder()
                .setRequestUniqueId(info.getUniqueId())
                .setUser(sql.getUser())
                .setSchemaName(vTable.getSchema().getName())
                .setVTableName(vTable.getName())
                .setLimit(LoadHelper.retrieveLimit(loadParameters))
                .setSkip(loadParameters.getSkip())
                .setNoCheck(loadParameters.isNoCheck())
                .setJdbcStatement(loadParameters.getDataPrefix())
                .setJdbcUrl(jdbcConnect.getUrl())
                .setJdbcUser(null == jdbcConnect.getUser() ? "" : jdbcConnect.getUser())
                .setJdbcPassword(null == jdbcConnect.getPassword() ? "" : jdbcConnect.getPassword())
                .setJdbcDriverVersion(null == jdbcConnect.getDriverVersion() ? "" : jdbcConnect.getDriverVersion())
                .addAllJdbcParameters(loadParameters.getJdbcParameters())
                .addAllJdbcParameterTypes(loadParameters.getJdbcParameterTypes())
                .build();
        return NetworkService.instance().sendToOneRandomNode(loadJdbcRequest, ChannelFutureUtils.doOnError(context::addLoadInError));
    }

    /**
     * Waits in two phases: first until every load has finished, then until their inserts have
     * executed. The fatal check after the first phase kills the request before it waits on inserts
     * that may never be reported.
     */
    private static void waitForLoadAndInserts(Request request, LoadOperationContext context) throws IOException {
        request.waitFinished(context.loadFinishedSynchronizer());
        checkFatalError(request, context);
        request.waitFinished(context.executedInsertsSynchronizer());
        checkFatalError(request, context);
    }

    /**
     * Commits only when the request has no error, is a LOAD, and either targets a temporary table
     * or has insert autocommit enabled.
     */
    private static void commitIfNeeded(Request request) throws IOException {
        if (request.hasError()) {
            return;
        }
        if (SQL.Operation.LOAD != request.getOperation()) {
            return;
        }
        VTable vTable = request.getSql().getVTable();
        if (!vTable.isTemporaryTable() && !ConfOtherOptions.AUTOCOMMIT_INSERT.getBoolean()) {
            return;
        }
        LoadContext.Format dataFormat = request.getSql().getLoadParameters().getDataFormat();
        // Only SELECT loads get a hidden commit and only MEMORY loads get a plain commit; JDBC and
        // file loads get no commit from this method.
        if (LoadContext.Format.SELECT == dataFormat) {
            Master.get().launchHiddenCommit(request);
        } else if (LoadContext.Format.MEMORY == dataFormat) {
            Master.get().launchCommit(request);
        }
    }

    /**
     * Handles the final reply for one load path. It marks that path ended, counts one finished
     * task and adds the node's submitted-insert counters to the context.
     */
    @RequestNetMessageHandler
    public static void onLoadResponse(int nodeId, Request request, LoadResponse response) {
        MasterThreadPool.executeAsync(() -> {
            FileLoadStatus status = new FileLoadStatus();
            status.setNbInsert(response.getInsertCount());
            status.setNbError(response.getErrorCount());
            if (response.hasReason()) {
                // The reason string is mapped by enum name, and it makes the status fatal.
                status.setFatal(FileLoadStatus.Reason.valueOf(response.getReason()));
            }
            if (response.hasErrorMessage()) {
                status.setError(response.getErrorMessage());
            }
            if (response.hasWarningMessage()) {
                status.setWarning(response.getWarningMessage());
            }
            updateStatus(request, true, response.getPath(), status);
            request.getInfos().incrementFinishedTask();
            request.<LoadOperationContext>getAttribute("io.lornelix.server.operation.load.LoadContext")
                    .ifPresent(context -> context.addNodeSubmittedInserts(response.getSubmittedInsertCountersMap()));
        });
    }

    /**
     * A load error reply always carries a reason, so its status is always fatal. It also ends the
     * path, counts a finished task and marks one load as in error.
     */
    @RequestNetMessageHandler
    public static void onLoadErrorResponse(int nodeId, Request request, LoadErrorResponse response) {
        MasterThreadPool.executeAsync(() -> {
            FileLoadStatus status = new FileLoadStatus();
            status.setError(response.getErrorMessage());
            status.setFatal(FileLoadStatus.Reason.valueOf(response.getReason()));
            updateStatus(request, true, response.getPath(), status);
            request.getInfos().incrementFinishedTask();
            request.<LoadOperationContext>getAttribute("io.lornelix.server.operation.load.LoadContext").ifPresent(LoadOperationContext::addLoadInError);
        });
    }

    /**
     * Handles a progress update while a load is still running. The path is not marked ended, and
     * no task or context counter changes; a fatal reason still triggers the fatal handling in
     * updateStatus.
     */
    @RequestNetMessageHandler
    public static void onLoadFeedback(int nodeId, Request request, LoadFeedback feedback) {
        MasterThreadPool.executeAsync(() -> {
            FileLoadStatus status = new FileLoadStatus();
            status.setNbInsert(feedback.getInsertCount());
            status.setNbError(feedback.getErrorCount());
            if (feedback.hasReason()) {
                status.setFatal(FileLoadStatus.Reason.valueOf(feedback.getReason()));
            }
            if (feedback.hasErrorMessage()) {
                status.setError(feedback.getErrorMessage());
            }
            if (feedback.hasWarningMessage()) {
                status.setWarning(feedback.getWarningMessage());
            }
            updateStatus(request, false, feedback.getPath(), status);
        });
    }

    /**
     * Records on the context how many inserts this node has executed, keyed by node id.
     */
    @RequestNetMessageHandler
    public static void onLoadExecutedInsertsSummary(int nodeId, Request request, LoadExecutedInsertsSummary executedInsertsSummary) {
        MasterThreadPool.executeAsync(() ->
            request.<LoadOperationContext>getAttribute("io.lornelix.server.operation.load.LoadContext")
                    .ifPresent(context -> context.addNodeExecutedInserts(nodeId, executedInsertsSummary.getExecutedInsertCount()))
        );
    }

    /**
     * Handles one failed insert execution. It counts one error on the path without ending it,
     * reports the message as a request error at ERROR level and marks this node's insert execution
     * as in error.
     */
    @RequestNetMessageHandler
    public static void onLoadInsertsExecutionError(int nodeId, Request request, LoadInsertsExecutionError insertsExecutionError) {
        MasterThreadPool.executeAsync(() -> {
            FileLoadStatus status = new FileLoadStatus();
            status.setAdditive(true);
            status.setError(insertsExecutionError.getErrorMessage());
            status.setNbError(1L);
            if (insertsExecutionError.hasReason()) {
                status.setFatal(FileLoadStatus.Reason.valueOf(insertsExecutionError.getReason()));
            }
            updateStatus(request, false, insertsExecutionError.getPath(), status);
            RequestHelper.handleError(request, insertsExecutionError.getErrorMessage(), Level.ERROR);
            request.<LoadOperationContext>getAttribute("io.lornelix.server.operation.load.LoadContext")
                    .ifPresent(context -> context.addNodeInsertExecutionInError(nodeId));
        });
    }

    /**
     * Merges the status into the request's load info, then copies the total error count across all
     * paths onto the request. The status is then checked against the error limit and, if fatal,
     * turned into a FatalError on the context.
     */
    private static void updateStatus(Request request, boolean end, String path, FileLoadStatus status) {
        QueryInfo info = request.getInfos();
        info.updateLoadInfo(end, path, status);
        long nbErrors = info.getLoadStatus().getTotalError();
        request.setNbErrors(nbErrors);
        // Example: with ERROR_MAX at 100, a total of 101 errors makes a non-fatal status fatal
        // with TOO_MANY_LOAD_ERROR, while a total of exactly 100 does not.
        if (null == status.getFatal() && nbErrors > ConfLimitOptions.ERROR_MAX.getLong()) {
            status.setError(I18n.getCaption("load.error.too-many-errors"));
            status.setFatal(FileLoadStatus.Reason.TOO_MANY_LOAD_ERROR);
        }
        if (status.getNbWarning() > 0) {
            // Only the first warning is kept on the request, because later ones are set only if
            // none is present.
            info.setWarningIfAbsent(status.getWarning());
        }
        if (status.getFatal() != null) {
            status.setError(StringUtils.isEmpty(status.getError()) ? DEFAULT_KILL_MESSAGE : status.getError());
            // The fatal reason is mapped to a kill reason, and the error text is wrapped in the
            // localized fatal-error caption.
            KillQueryManager.KillReason killReason = FileLoadStatus.toKillReason(status.getFatal());
            String errorMessage = I18n.getCaption("load.error.fatal-error", status.getError());
            request.<LoadOperationContext>getAttribute("io.lornelix.server.operation.load.LoadContext")
                    .ifPresent(context -> context.setFatalError(new FatalError(killReason, errorMessage)));
        }
    }

    /**
     * Turns a recorded fatal error into a kill of the request; the helper builds any exception it
     * throws as an IOException.
     */
    private static void checkFatalError(Request request, LoadOperationContext context) throws IOException {
        FatalError fatalError = context.fatalError();
        if (null != fatalError) {
            KillOperationHelper.killOnFatalError(request, fatalError, IOException::new);
        }
    }

}
