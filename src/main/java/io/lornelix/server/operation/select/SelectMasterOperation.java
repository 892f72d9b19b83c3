/*
 * Master side of SELECT. A request is refused when the global result-size check fails; otherwise
 * it goes through the select cache, which runs executeSelect. The query is either answered here
 * when it selects only constants from a dummy table, or sent to this node or all nodes with a
 * SelectContext stored on the request for the run. Each sub-request and then the parent wait for
 * finished queries and processed lines before computing results. Row streams from nodes enter
 * through processSelectResult and processSelectMergeResult, and onSelectFinishResponse records
 * metrics, errors and each node's sent line count.
 */
package io.lornelix.server.operation.select;

import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.collection.ArrayByte;
import io.lornelix.conf.ConfMonitoringOptions;
import io.lornelix.metric.GlobalResultSize;
import io.lornelix.metric.MetricFactory;
import io.lornelix.metric.SizeLimitError;
import io.lornelix.server.Cluster;
import io.lornelix.server.Master;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.SelectCacheHelper;
import io.lornelix.server.SendRowHelper;
import io.lornelix.server.SendRowSession;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.SelectFinishResponse;
import io.lornelix.server.net.message.SelectRequest;
import io.lornelix.server.net.utils.ChannelFutureUtils;
import io.lornelix.tree.Line;
import io.lornelix.tree.Results;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;
import io.lornelix.tree.parsers.ParserUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SelectMasterOperation {

    private static final Logger LOGGER = LogManager.getLogger(SelectMasterOperation.class);
    /**
     * Shared by every execute call; check() yields an error when cluster-wide result size is over
     * its limit.
     */
    private static final GlobalResultSize GLOBAL_LIMIT_CHECKER = MetricFactory.getGlobalLimitChecker();
    /**
     * Key under which the active SelectContext sits on the root request; handlers reaching a
     * request without it skip the context update.
     */
    private static final String SELECT_CONTEXT_ATTR = "io.lornelix.server.operation.select.SelectContext";

    public static void execute(Request request) throws Exception {
        Optional<SizeLimitError> check = GLOBAL_LIMIT_CHECKER.check();
        if (check.isPresent()) {
            String errorMsg = check.get().getErrorMesssage();
            LOGGER.info("Request denied: {}", errorMsg);
            request.setError("Cluster memory overload, request rejected. (" + errorMsg + ")");
            // Returns without throwing; the refusal is visible only through the error set on the
            // request.
            return;
        }

        SelectCacheHelper.instance().getCachedResultOrExecute(request, SelectMasterOperation::executeSelect);
    }

    private static void executeSelect(Request request) throws Exception {
        // LIMIT 0 can return no rows, so nothing is sent to nodes and no context is created.
        if (request.getSql().getLimit() == 0) {
            return;
        }

        // With a JDBC delegation the delegate does the work and no SelectContext is created.
        if (request.hasJdbcDelegation()) {
            request.executeDelegate();
        } else {
            // The context is closed when the run ends and the attribute removed in the finally, so
            // node messages arriving later find no context.
            try (SelectContext context = new SelectContext(request.getId())) {
                request.setAttribute(SELECT_CONTEXT_ATTR, context);
                doExecuteSelect(request, context);
            } finally {
                request.removeAttribute(SELECT_CONTEXT_ATTR);
            }
        }
    }

    private static void doExecuteSelect(Request request, SelectContext context) throws Exception {
        // Collects failures from every sub-request and the parent; all are waited on even after
        // one fails, and the exception is thrown only after the request manager entry is cleared.
        boolean errors = false;
        try {
            // A constant-only query is answered here, and the finally block still clears the
            // request.
            if (executeConstStatementOnCurrentNode(request)) {
                return;
            }

            int submittedNodeCount = sendExecuteSelect(request, context);

            // Handed to the context before any wait starts.
            context.setSubmittedNodes(submittedNodeCount);

            // Sub-requests are handled in array order, each fully waited on, computed and its rows
            // sent before the next, then the parent last.
            for (Request subRequest : request.getSubRequests()) {
                errors |= waitForSubRequest(request, subRequest, context);
            }

            errors |= waitForParentRequest(request, context);
        } finally {
            // ALWAYS must clear any used request state by the cluster (request manager, etc)
            Cluster.getInstance().getRequestManager().clearRequest(request.getId());
        }

        if (errors) {
            throw new Exception("The query failed: " + request.getErrorMessage());
        }
    }

    /**
     * Answers the query on this node when the FROM table is a dummy and every select expression is
     * constant, delivering one result row; otherwise returns false and does nothing. For example,
     * a select of two constants yields a single row of two objects.
     */
    private static boolean executeConstStatementOnCurrentNode(Request request) {
        SQL sql = request.getSql();
        // A query with no table skips this path and is sent to nodes.
        if (sql.getTable() != null && sql.getVTable().isDummy()) {
            for (int i = 0; i < sql.getSelectLength(); i++) {
                Tree select = sql.getSelect(i);
                if (!select.isConstant()) {
                    return false;
                }
            }

            // Constant expressions are evaluated against a line built from the statement alone,
            // without table data.
            Line line = new Line(sql);
            Object[] result = new Object[sql.getSelectLength()];

            for (int i = 0; i < sql.getSelectLength(); i++) {
                switch (sql.getSelectType(i)) {
                    case LONG:
                        result[i] = RequestHelper.getObject(request, sql.getSelect(i).evalLong(line), i);
                        break;
                    case DOUBLE:
                        result[i] = RequestHelper.getObject(request, sql.getSelect(i).evalDouble(line), i);
                        break;
                    case STRING:
                        result[i] = RequestHelper.getObject(request, String.valueOf(sql.getSelect(i).evalStr(line)), i);
                        break;
                    // Any other select type leaves its slot null in the row.
                    default:
                        break;
                }
            }

            request.acceptResult(result);
            return true;
        }

        return false;
    }

    /**
     * Returns the number of sends made, which is also added to the query info's submitted tasks
     * and passed to setRecursiveSubmittedTask.
     */
    private static int sendExecuteSelect(Request request, SelectContext context) {
        SQL sql = request.getSql();

        SelectRequest selectRequest = SelectRequest.newBuilder()
                .setRequestUniqueId(request.getId())
                .setUser(sql.getUser())
                .setSessionId(sql.getHiveSessionId())
                .setStatement(request.getStatement())
                .addAllIndexes(sql.getChosenIndexes())
                .build();

        int submittedNodeCount;
        // The single target is this host's own node identifier.
        if (request.isSelectOnOneNode()) { // send query to the current node only
            submittedNodeCount = NetworkService.instance()
                    .sendToNode(Cluster.getInstance().getHost().getNodeIdentifier(), selectRequest,
                            ChannelFutureUtils.doOnError(() -> onSendError(request, context)));
        } else {
            submittedNodeCount = NetworkService.instance()
                    .sendToAllNodes(selectRequest,
                            ChannelFutureUtils.doOnError(() -> onSendError(request, context)));
        }
        request.getInfos().addSubmittedTask(submittedNodeCount);
        request.setRecursiveSubmittedTask(submittedNodeCount);
        return submittedNodeCount;
    }

    /**
     * Besides setting the error, tells the context the send failed.
     */
    private static void onSendError(Request request, SelectContext context) {
        request.setError("Cannot send SELECT request to node-server");
        context.failedToSendSelectOperation();
    }

    /**
     * Waits for one sub-request in two stages, finished queries then processed lines, returning
     * true as soon as either stage leaves errors and sending empty rows in place of results. On
     * success it finishes the request, computes the result and sends rows: empty ones if the root
     * was killed, the whole output for a sub-join, otherwise split rows with a flag saying whether
     * the data is complete on each node.
     */
    private static boolean waitForSubRequest(Request rootRequest, Request request,
            SelectContext context) throws IOException {
        SQL sql = request.getSql();
        // The session is keyed by sub-request id and closed on every return path.
        try (SendRowSession sendRowSession = context.sendRowSession(request.getSubRequestId(), sql.getSelectType())) {
            request.waitFinished(context.finishedQueriesSynchronizer(request.getSubRequestId()));
            if (0 < request.getNbErrors()) {
                SendRowHelper.sendEmptyRows(sendRowSession, request.isSelectOnOneNode());

                return true;
            }

            request.waitFinished(context.processedLinesSynchronizer(request.getSubRequestId()));
            if (0 < request.getNbErrors()) {
                SendRowHelper.sendEmptyRows(sendRowSession, request.isSelectOnOneNode());

                return true;
            }

            // Called only after both waits succeed, and before the result is computed.
            request.finish();
            SelectResultComputer.computeSelectResult(request);
            request.printAndUpdateRequestState();

            if (rootRequest.getInfos().isKilled()) {
                SendRowHelper.sendEmptyRows(sendRowSession, request.isSelectOnOneNode());
            } else {
                if (sql.isSubJoin()) {
                    SendRowHelper.sendRow(sendRowSession, request.getResultOutput(), request.isSelectOnOneNode());
                } else {
                    VTable queryTable = sql.getTable().getVTable();
                    // Starting value: whether the parent statement can be sent to one node.
                    boolean allDataOnSubQuery = ParserUtils.canSendSelectOnOneNode(sql.getParent(), true);

                    // When the FROM table is a subquery and the statement's table is not a union,
                    // the answer comes from the innermost table instead; a union found on the way
                    // down gives false.
                    if (queryTable.getSubQuery() != null && !sql.getVTable().isUnion()) {
                        Table t = getDeepestTable(queryTable.getSubQuery().getTable());
                        if (t != null) {
                            allDataOnSubQuery = t.hasFlag(Table.Flag.ALL_DATA_ON_NODE);
                        } else {
                            allDataOnSubQuery = false;
                        }
                    }

                    // The all-data flag is passed only when the table has ALL_DATA_ON_NODE, is
                    // neither dummy nor union, and the subquery check also holds.
                    boolean check = sql.getTable().hasFlag(Table.Flag.ALL_DATA_ON_NODE)
                            && !sql.getVTable().isDummy() && !sql.getVTable().isUnion();
                    boolean hasAllData = check && allDataOnSubQuery;
                    SendRowHelper.sendRowSplit(sendRowSession, request.getResultOutput(), request.isSelectOnOneNode(),
                            hasAllData);
                }
            }

            // Cleanup happens only on this success path; the error returns above skip it.
            RequestHelper.cleanRequestAfterExecution(request);
            return false;
        }
    }

    /**
     * Follows subquery links from vt to the innermost table, returning null if any real VTable met
     * on the way is a union. A table over a subquery over a plain table returns that plain table;
     * a table not over a subquery is returned unchanged.
     */
    private static Table getDeepestTable(Table vt) {
        VTable deep = vt.getVTable();
        Table deepTable = vt;
        while (deep.getSubQuery() != null) {
            deepTable = deep.getSubQuery().getTable();
            deep = deep.getSubQuery().getRealVTable();
            if (deep.isUnion())
                return null;
        }

        return deepTable;
    }

    /**
     * Same two-stage wait as for sub-requests, using the root's own sub-request id, but no rows
     * are sent on.
     */
    private static boolean waitForParentRequest(Request request, SelectContext context) throws IOException {
        request.waitFinished(context.finishedQueriesSynchronizer(request.getSubRequestId()));
        if (0 < request.getNbErrors()) {
            return true;
        }

        request.waitFinished(context.processedLinesSynchronizer(request.getSubRequestId()));
        if (0 < request.getNbErrors()) {
            return true;
        }

        request.finish();

        SelectResultComputer.computeSelectResult(request);

        request.printAndUpdateRequestState();

        return false;
    }

    @RequestNetMessageHandler
    public static void onSelectFinishResponse(int nodeId, Request request, SelectFinishResponse response) {
        // Sub-request id 0 means the root; an unknown id gives no target and the metrics are
        // skipped.
        Request tgt = (response.getSubRequestId() == 0) ? request : request.getSubRequest(response.getSubRequestId()).orElse(null);
        if (tgt != null && response.hasMetricInfo()) {
            SelectFinishResponse.MetricsInfo metricInfo = response.getMetricInfo();
            QueryInfo info = tgt.getInfos();
            if (ConfMonitoringOptions.PRINT_REQUEST_STATES.getBoolean() && LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("[%d,%d] Finish select response : adding %s to %s for max. memory",
                        tgt.getId(),
                        tgt.getSubRequestId(),
                        FileUtils.byteCountToDisplaySize(metricInfo.getMemoryUsage()),
                        FileUtils.byteCountToDisplaySize(info.getMaxWorkerMemory())
                ));
            }
            info.addQueryEvictions(metricInfo.getEvictionCount());
            info.addMaxMemoryWorker(metricInfo.getMemoryUsage());
            info.addReadLinesFromBuckets(metricInfo.getLineReadFromBucketCount());
            info.addDiskUsage(metricInfo.getDiskUsage());
            info.addQueryFreeze(metricInfo.getFreezeDuration());
            info.setIsBigIndex(metricInfo.getUseBigIndex());
        }
        // The error is set on the root request, also for responses about a sub-request.
        request.setError(response.getErrorMessage());
        // Reports the node's sent line count for this sub-request id; nothing happens when the
        // select has ended and the context is gone.
        request.<SelectContext>getAttribute(SELECT_CONTEXT_ATTR).ifPresent(context -> context.finishedQuery(response.getSubRequestId(),
                response.getSentLineCount()));
    }

    /**
     * Reads one node's row stream for a request: rows of a fact-join sub-request are passed
     * straight on, others are collected into the request, and the number read is added to the
     * context's processed lines.
     */
    public static void processSelectResult(int requestId, int subRequestId, InputStream inputStream) throws IOException {
        try (DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(inputStream))) {
            Request rootRequest = Master.getRequestAndLogMissing(requestId);
            if (rootRequest == null) {
                throw new IOException("Cannot process select result, cannot find request: " + requestId);
            }

            Request request = retrieveRequest(rootRequest, subRequestId);
            long lineCount;
            // Sub-request ids start at 1, so the root (id 0) is never forwarded this way.
            if (0 < subRequestId && request.getSql().isSelectFactJoin()) {
                lineCount = sendRows(request, dataInputStream);
            } else {
                lineCount = appendSelect(request, dataInputStream);
            }
            rootRequest.<SelectContext>getAttribute(SELECT_CONTEXT_ATTR)
                    .ifPresent(context -> context.incrementProcessedLines(subRequestId, lineCount));
        }
    }

    /**
     * Same flow as processSelectResult, except that collected rows carry aggregate results merged
     * into the request; nodeId is used only for logging.
     */
    public static void processSelectMergeResult(int nodeId, int requestId, int subRequestId, InputStream inputStream)
            throws IOException {
        try (DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(inputStream))) {
            Request rootRequest = Master.getRequestAndLogMissing(requestId);
            if (rootRequest == null) {
                throw new IOException("Cannot process select result, cannot find request: " + requestId);
            }

            Request request = retrieveRequest(rootRequest, subRequestId);
            long lineCount;
            if (0 < subRequestId && request.getSql().isSelectFactJoin()) {
                lineCount = sendRows(request, dataInputStream);
            } else {
                lineCount = appendMerge(nodeId, request, dataInputStream);
            }

            rootRequest.<SelectContext>getAttribute(SELECT_CONTEXT_ATTR)
                    .ifPresent(context -> context.incrementProcessedLines(subRequestId, lineCount));
        }
    }

    /**
     * Ids are 1-based: id 1 maps to index 0. An id above the array length fails, so with 2
     * sub-requests id 3 throws.
     */
    private static Request retrieveRequest(Request rootRequest, int subRequestId) throws IOException {
        if (0 == subRequestId) {
            return rootRequest;
        }

        if (rootRequest.getSubRequests().length < subRequestId) {
            throw new IOException("Unexpected subId received for request: " + rootRequest.getId());
        }

        return rootRequest.getSubRequests()[subRequestId - 1];
    }

    /**
     * Each row is sent on as soon as it is read, through the session the context holds for this
     * sub-request; without a context an IOException is thrown before reading.
     */
    private static long sendRows(Request request, DataInputStream dataInputStream) throws IOException {
        SQL sql = request.getSql();
        Request rootRequest = request.getRootRequest();
        SendRowSession sendRowSession = rootRequest.<SelectContext>getAttribute(SELECT_CONTEXT_ATTR)
                .map(context -> context.sendRowSession(request.getSubRequestId(), sql.getSelectType()))
                .orElseThrow(() -> new IOException(
                        "Cannot get send-row-session for request " + request.getId() + ":" + request.getSubRequestId()));

        long lineCount = 0;
        ArrayByte buf = new ArrayByte().init(16);
        // Each row starts with one byte whose value is not used; end of stream (-1) ends the loop.
        // The buffer is reused for every row.
        while (-1 != dataInputStream.read()) {
            Object[] line = SelectStreamHelper.readLine(request, dataInputStream, buf);
            SendRowHelper.sendRow(sendRowSession, line, request.isSelectOnOneNode());
            lineCount++;
        }

        return lineCount;
    }

    private static long appendSelect(Request request, DataInputStream dataInputStream) throws IOException {
        SQL sql = request.getSql();
        // Rows are ordered here only when there is an ORDER BY and the table is not external and
        // used without a table reference.
        boolean isExternal = (sql.getVTable() != null) && sql.getVTable().isExternal()
                && sql.getTable() == null;
        if (null != sql.getOrders() && !isExternal) {
            request.createHashOrderByOnly();
            return appendSelectWithOrderBy(request, dataInputStream);
        } else {
            return appendSimpleSelect(request, dataInputStream);
        }
    }

    private static long appendSimpleSelect(Request request, DataInputStream dataInputStream) throws IOException {
        SQL sql = request.getSql();
        long lineCount = 0;
        ArrayByte buf = new ArrayByte().init(16);
        while (-1 != dataInputStream.read()) {
            Object[] line = SelectStreamHelper.readLine(request, dataInputStream, buf);
            lineCount++;
            // Every row is counted even when dropped. Rows are dropped once the global limit is
            // reached, once LIMIT results are taken (with LIMIT 10 the counter reads 10 at the
            // 11th row, so it is dropped), or for an ALL select with no select expressions.
            if (request.isGlobalLimitReached() || request.getAndIncrementNbResults() >= sql.getLimit()
                    || (sql.isAll() && sql.getSelectLength() <= 0))
                continue;

            // A killed query keeps draining the stream, setting the error for each row, so the
            // line count still covers all rows.
            if (request.getInfos().isKilled()) {
                request.setError("query killed by user");
            } else {
                request.acceptResult(line);
            }
        }

        return lineCount;
    }

    private static long appendSelectWithOrderBy(Request request, DataInputStream dataInputStream) throws IOException {
        SQL sql = request.getSql();
        QueryInfo info = request.getInfos();

        request.createHashOrderByOnly();
        long lineCount = 0;
        while (-1 != dataInputStream.read()) {
            // Only dimensions are read here; each row gets a fresh copy of the statement's results
            // template.
            ArrayByte dim = SelectStreamHelper.readAllDimensions(request, dataInputStream);
            Results results = sql.results.copy();

            lineCount++;
            if (info.isKilled()) {
                request.setError("query killed by user");
            } else {
                request.addOrderByOnlyResult(results, dim);
            }
        }

        return lineCount;
    }

    private static long appendMerge(int nodeId, Request request, DataInputStream dataInputStream) throws IOException {
        long startAppendMerge = System.nanoTime();
        AppendMergeResult appendMergeResult = doAppendMerge(request, dataInputStream);

        if (request.printQueryStatistics() && LOGGER.isInfoEnabled()) {
            // Nanoseconds to milliseconds by integer division: 2,500,000 ns gives 2 ms.
            long appendMergeDuration = (System.nanoTime() - startAppendMerge) / (1000 * 1000);
            LOGGER.info(
                    "Append merge from inode {} for request {} took {} ms. "
                            + "Append in HashMap took {} ms for {} rows.",
                    nodeId,
                    request.getId(),
                    appendMergeDuration,
                    appendMergeResult.appendHashDuration() / (1000 * 1000),
                    request.getNumberOfResults());
        }

        return appendMergeResult.lineCount();
    }

    private static AppendMergeResult doAppendMerge(Request request, DataInputStream dataInputStream)
            throws IOException {
        SQL sql = request.getSql();
        QueryInfo info = request.getInfos();

        AppendMergeResult appendMergeResult = new AppendMergeResult();

        // Each row is its dimensions followed by its results loaded from the stream.
        while (-1 != dataInputStream.read()) {
            ArrayByte dim = SelectStreamHelper.readSelectDimensions(request, dataInputStream);
            Results lresults = sql.results.copy().load(dataInputStream);

            // A row with empty results is dropped with a warning but still counted.
            if (!lresults.isEmpty()) {
                if (info.isKilled()) {
                    request.setError("query killed by user");
                } else {
                    // Time spent in addResult is summed only when query statistics are printed,
                    // keeping nanoTime calls off the normal path.
                    if (request.printQueryStatistics()) {
                        long start = System.nanoTime();
                        request.addResult(lresults, dim);
                        appendMergeResult.incrementAppendHashDuration(System.nanoTime() - start);
                    } else {
                        request.addResult(lresults, dim);
                    }
                }
            } else {
                LOGGER.warn("A row has been discarded because it has a null aggregate result");
            }

            appendMergeResult.incrementLineCount();
        }

        return appendMergeResult;
    }

    /**
     * Running totals for one doAppendMerge call; the instance is created per call and stays on its
     * thread.
     */
    private static final class AppendMergeResult {

        private long lineCount = 0;
        private long appendHashDuration = 0;

        private long lineCount() {
            return lineCount;
        }

        private long appendHashDuration() {
            return appendHashDuration;
        }

        private void incrementLineCount() {
            lineCount++;
        }

        private void incrementAppendHashDuration(long delta) {
            appendHashDuration += delta;
        }
    }

}
