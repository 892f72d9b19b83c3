/*
 * Models one SQL statement on the master node, from parsing to the last fetched row. The main
 * constructor parses the statement in the caller's session, fills the shared QueryInfo and creates
 * one child Request per root subquery, each linked back through parent. Workers push partial rows
 * through addResult or addOrderByOnlyResult into hash or hashOrderByOnly. Rows are then written to
 * a disk-backed RequestResultOutput, or, for SHOW, DESCRIBE and load summaries, built directly in
 * lines, and getResults hands them out in chunks. The usual call order is construct,
 * allocateResources, startTime, collect results, waitFinished, getResults, then cleanup or close.
 */
package io.lornelix.server;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;

import io.lornelix.AbstractTable;
import io.lornelix.ConvertUtils;
import io.lornelix.Delegate;
import io.lornelix.Field;
import io.lornelix.KillQueryManager;
import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.admin.AnalyserFactory;
import io.lornelix.admin.privilege.PrivilegeEntryPoint;
import io.lornelix.collection.ArrayByte;
import io.lornelix.conf.ConfLimitOptions;
import io.lornelix.conf.ConfMonitoringOptions;
import io.lornelix.conf.ConfOtherOptions;
import io.lornelix.conf.ConfSpillOptions;
import io.lornelix.exec.Executor;
import io.lornelix.hive.IRequest;
import io.lornelix.i18n.I18n;
import io.lornelix.jdbc.Drivers;
import io.lornelix.metric.MetricFactory;
import io.lornelix.metric.QueryIdentifier;
import io.lornelix.metric.QueryResultSize;
import io.lornelix.metric.SizeLimitError;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.events.QueryList;
import io.lornelix.server.operation.show_config.ShowConfigMasterOperation;
import io.lornelix.server.operation.show_dictionaries.ShowDictionariesMasterOperation;
import io.lornelix.server.operation.show_masters.ShowMastersMasterOperation;
import io.lornelix.server.operation.show_memory.ShowMemoryMasterOperation;
import io.lornelix.server.operation.show_table_count.ShowTableCountMasterOperation;
import io.lornelix.server.result.RequestResultOutput;
import io.lornelix.server.result.RequestResultOutputFactory;
import io.lornelix.server.spill.AbstractResultLines;
import io.lornelix.server.spill.DuplicateResultLines;
import io.lornelix.server.spill.LineEntry;
import io.lornelix.server.spill.ResultLines;
import io.lornelix.server.spill.SpillMap;
import io.lornelix.server.spill.metrics.CacheMetrics;
import io.lornelix.server.spill.metrics.CacheMetricsFormatter;
import io.lornelix.tree.Line;
import io.lornelix.tree.Parser;
import io.lornelix.tree.Results;
import io.lornelix.tree.SQL;
import io.lornelix.tree.parsers.ParseShow;
import io.lornelix.tree.parsers.ParseWait;
import io.lornelix.tree.parsers.ParserUtils;
import io.lornelix.util.ClassPathUtil;
import io.github.classgraph.ClassInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Also serves as the size evaluator for spill maps keyed by ArrayByte with Results values. A root
 * request has subId 0, and its sub-requests have subId 1 and up, all sharing the root's unique id.
 */
public class Request implements SpillMap.SizeEvaluator<ArrayByte, Results>, IRequest {

    /**
     * Operations that never cause a generated USE statement, even when this constructor has just
     * set the session's current schema.
     */
    private static final Set<SQL.Operation> NO_USE = EnumSet.of(
            SQL.Operation.USE,
            SQL.Operation.SHOW,
            SQL.Operation.DESCRIBE
    );
    private static final Logger LOGGER = LogManager.getLogger(Request.class);
    /**
     * Shared empty array, so a request without subqueries can loop over subs with no null check.
     */
    private static final Request[]                EMPTY_REQUEST_ARRAY  = new Request[0];
    /**
     * Gates acceptResult and acceptResults: rows are written only while this manager reports
     * running, and cleanup switches it off before outputs are released.
     */
    private final        RequestStateManager      requestStateManager  = new RequestStateManager();
    /**
     * Completes once the finished task count reaches the submitted count. finish() wakes any
     * waiter so the condition is checked again.
     */
    private final        RequestSynchronizer      defaultSynchronizer  = new RequestSynchronizer(this::areAllTasksFinished);
    final                QueryInfo                info                 = new QueryInfo();
                         SQL                      sql;
                         int                      subId;
    private              QueryIdentifier          metricIdentifier;
    /**
     * Read offset into lines across successive getResults calls when no resultOutput exists. It
     * only grows, by the size of each returned chunk.
     */
    private volatile     int                      currentLineFetch     = 0;
    private              Delegate                 jdbcDelegation;
    /**
     * Rows produced on the master itself, such as SHOW, DESCRIBE, load summaries and WAIT INIT. It
     * is set to null after the first empty fetch, so appending after that point fails.
     */
    private              List<Object[]>           lines                = new Vector<>(1024);
    private              RequestResultOutput      resultOutput;
    /**
     * Group-by accumulator keyed by the encoded dimension bytes, holding one Results per key. A
     * second Results for an existing key is merged into the stored one.
     */
    private              ResultLines              hash;
    /**
     * Created lazily by createHashOrderByOnly. Unlike hash, it keeps every entry, including
     * entries that share a key.
     */
    private              DuplicateResultLines     hashOrderByOnly;
    private              boolean                  selectOnOneNode;
    private              Request[]                subs                 = EMPTY_REQUEST_ARRAY;
    /**
     * Counter handed out one value at a time through getAndIncrementNbResults.
     */
    private final        AtomicInteger            nbResults            = new AtomicInteger();
                         long                     nbErrors;
    /**
     * Once true, new partial results are no longer stored. Only onGlobalLimitReached sets it.
     */
    private volatile     boolean                  globalLimitReached;
                         Request                  parent;
    private transient    CacheMetrics             requestAggregationMetrics;
    /**
     * Tracks the combined memory of hash and hashOrderByOnly against the configured limit.
     */
    private final        QueryResultSize          requestSizeChecker;
    /**
     * Tracks the memory of resultOutput against the configured limit.
     */
    private final        QueryResultSize          resultSizeChecker;
    private transient    Level                    exceptionLevel;
    private              Future<Integer>          requestRunnerFuture;
    /**
     * Set when a wait is interrupted while the cluster is restarting, so callers can tell a
     * restart from a user cancellation.
     */
    private              boolean                  interruptedByReinit;
    /**
     * When true, grouped rows stay in hash and are converted only as the client fetches them. This
     * changes which structure the size, disk and row-count getters read.
     */
    private              boolean                  convertGroupByOnFetch = false;
    private              boolean                  cancelled            = false;
    private              boolean                  bypassPrivileges     = false;
    private final        boolean                  printQueryStatistics = ConfMonitoringOptions.PRINT_QUERY_METRICS.getBoolean();
    private              boolean                  generateUseSchema;
    private              long                     longRunningCheck     = 0;
    /**
     * Free-form per-request values. resetInfoFinished removes the finished-nodes entry from it.
     */
    private final        Map<String, Object>      attributes           = new ConcurrentHashMap<>();

    /**
     * Builds a sub-request shell. Events are buffered while the ids are filled in and published
     * together, and the request starts hidden; createSubRequests sets its sql and parent
     * afterwards.
     */
    public Request(final int uniqueId, final int subId) {
        this.subId = subId;
        this.metricIdentifier = MetricFactory.createRequestIdentifier(uniqueId, subId);
        this.requestSizeChecker = MetricFactory.registerQueryResult(metricIdentifier);
        this.resultSizeChecker = MetricFactory.registerQueryResult(uniqueId, subId, QueryIdentifier.Type.RESULT_OUPUT);
        this.info.bufferizeEvents();
        this.info.setUniqueId(uniqueId);
        this.info.setSubId(subId);
        this.info.setHidden(true);
        this.info.publishEvents();
    }

    /**
     * Builds a request that only carries an error message. Metrics are registered under unique id
     * -1, and subId still holds its default of 0 when it is passed on.
     */
    Request(String error) {
        this.info.setError(error);
        this.metricIdentifier = MetricFactory.createRequestIdentifier(-1, 0);
        this.requestSizeChecker = MetricFactory.registerQueryResult(metricIdentifier);
        this.resultSizeChecker = MetricFactory.registerQueryResult(-1, subId, QueryIdentifier.Type.RESULT_OUPUT);
    }

    /**
     * Shortcut for a master request that is listed in the query list.
     */
    Request(String statement, String user, String ip, int uniqueId, boolean bypassPrivileges) {
        this(statement, user, ip, uniqueId, bypassPrivileges, true, false);
    }

    /**
     * Main constructor, run in this order: node-state check, session and schema setup, parse, info
     * filling, sub-request creation, optional external delegation, then one publication of the
     * buffered events.
     */
    Request(String statement, String user, String ip, int uniqueId, boolean bypassPrivileges, boolean masterRequest, boolean isHidden) {
        long startRequestInitilizationTime = System.currentTimeMillis();
        this.info.bufferizeEvents();
        this.info.setUniqueId(uniqueId);
        this.info.setSubId(0);
        this.metricIdentifier = MetricFactory.createRequestIdentifier(uniqueId, 0);
        this.requestSizeChecker = MetricFactory.registerQueryResult(metricIdentifier);
        this.resultSizeChecker = MetricFactory.registerQueryResult(uniqueId, 0, QueryIdentifier.Type.RESULT_OUPUT);
        this.bypassPrivileges = bypassPrivileges;

        // WAIT INIT is the only statement accepted before the schemas are initialized. Any other
        // statement throws IllegalStateException with a localized message.
        boolean isWaitInitStatement = ParseWait.isWaitInit(statement);
        if (!isWaitInitStatement) {
            // We do not allow calling any other statement than WAIT INIT during initializing.
            String errorMessage = checkNodeInitState();
            if (errorMessage != null) {
                LOGGER.error(errorMessage);
                throw new IllegalStateException(errorMessage);
            }
        }
        // The session id keys the current-schema lookup. Without a Hive session, the user name
        // takes its place.
        String hiveSessionId = null;
        SessionState sessionState = SessionState.get();
        if (sessionState != null) {
            hiveSessionId = sessionState.getSessionId();
        } else {
            // In case the Hive session was not created yet and we do not have any sessionId.
            LOGGER.debug("Can't find a session in Hive. Using the user instead.");
            hiveSessionId = user;
        }

        // Make sure a current schema is defined for the session
        // in case we will need to generate a USE
        boolean currentSchemaUpdated = false;
        // If the session has no current schema yet, the Hive current database is used (or
        // "default" without a session). For example, a Hive session on "sales" gets that schema
        // and raises currentSchemaUpdated; a session on "default" gets the schema but leaves the
        // flag down.
        if (!Schemas.hasCurrentSchemaForSession(hiveSessionId)) {
            String currentDatabase = sessionState != null ? sessionState.getCurrentDatabase() : "default";
            Schema currentOrDefault = Schemas.getOrDefault(currentDatabase);
            if (currentOrDefault != null) {
                Schemas.setCurrentSchemaForSession(hiveSessionId, currentOrDefault);
                if (!"default".equals(currentDatabase)) {
                    currentSchemaUpdated = true;
                }
            }
        }

        Parser parser = new Parser(statement, null, masterRequest, user, bypassPrivileges, hiveSessionId);
        // The second argument is false only for WAIT INIT statements.
        sql = SQL.parse(parser, !isWaitInitStatement);

        // A USE is generated only when the schema was set just now from a non-default database and
        // the operation is not USE, SHOW or DESCRIBE.
        if (!NO_USE.contains(sql.operation) && currentSchemaUpdated) {
            // If the schema associated to the session was actually changed and that
            // this request will need schema information be to executable,
            // then we generate a USE request.
            generateUseSchema = true;
        }

        // Runs after parsing, because it copies the parsed table, error and user into info.
        fillInformations(hiveSessionId);

        this.info.setOperation(sql.getOperation());
        // Statements that Drivers says hold a password are stored masked, so the raw text never
        // reaches QueryInfo.
        this.info.setStatement(Drivers.shouldMaskPassword(sql) ? Drivers.maskPassword(sql.getStatement()) : sql.getStatement());
        this.exceptionLevel = sql.getExceptionLevel();
        this.info.setIp(ip == null ? "" : ip);

        // Single-node routing is decided only for error-free SELECT and UNION; otherwise it stays
        // false, and sub-requests copy whatever value is set here.
        if (!hasError() && (this.info.getOperation() == SQL.Operation.SELECT || this.info.getOperation() == SQL.Operation.UNION)) {
            this.selectOnOneNode = ParserUtils.canSendSelectOnOneNode(this.sql, true);
        }

        // Sub-requests are created after selectOnOneNode is set, since each one copies it. They
        // are added to the query list even when this root stays hidden.
        this.createSubRequests(hiveSessionId);
        if (isHidden || isWaitInitStatement) {
            this.info.setHidden(true); //WaitInit request MUST remain hidden
        } else {
            QueryList.add(info);
        }

        // Check if a SELECT is done on an external source
        boolean isExternal = sql.getVTable() != null && sql.getVTable().hasFlag(VTable.Flag.EXTERNAL) && sql.table == null;
        String uriToSet = null;
        String jdbcTableToSet = null;
        // For a UNION, the first root subquery that reads an external source marks the whole union
        // as external. Its JDBC URI and table name are copied onto the union's own virtual table.
        if (sql.operation == SQL.Operation.UNION) {
            Optional<SQL> extSql = sql.getRootSubQueries().stream().filter(subSql ->
                    (subSql.getVTable() != null && subSql.getVTable().hasFlag(VTable.Flag.EXTERNAL) && subSql.table == null)
            ).findFirst();
            if (extSql.isPresent()) {
                isExternal = true;
                uriToSet = extSql.get().getVTable().getJdbcUri();
                jdbcTableToSet = extSql.get().getVTable().getJdbcTableFullName();

                // Copy the external source's uri and table to this sql's VTable
                sql.getVTable().setJdbcUri(uriToSet);
                sql.getVTable().setJdbcTableName(jdbcTableToSet);
            }
        }

        // Delegated external operations are flagged in info, except ADD_INDEX.
        if (isExternal && Delegate.isDelegatedOperation(sql) && sql.operation != SQL.Operation.ADD_INDEX) {
            this.info.setDelegate(true);

        }
        // A request with a parse error is stopped at once, so info shows it as ended rather than
        // running.
        if (hasError()) {
            endTime();
        } else if (isExternal &&
                (sql.operation == SQL.Operation.SELECT || sql.operation == SQL.Operation.UNION)) {

            // The statement is parsed again in delegation mode, which yields a new SQL object. The
            // URI and table copied from a union branch are therefore applied again before the
            // Delegate is built.
            if (sql.vtable.getJdbcUri() != null) {
                // Parse the statement again in delegation mode
                parser = new Parser(statement, null, masterRequest, user, bypassPrivileges, hiveSessionId);
                parser.setDelegationMode();
                sql = SQL.parse(parser, true);
                if (uriToSet != null) {
                    sql.getVTable().setJdbcUri(uriToSet);
                }
                if (jdbcTableToSet != null) {
                    sql.getVTable().setJdbcTableName(jdbcTableToSet);
                }
                jdbcDelegation = new Delegate(sql);
            } else {
                // Without a JDBC URI the external SELECT cannot run, so the request ends with an
                // error that tells how to set the URI.
                info.setError("Unable to delegate request. JDBC url not found. You can update it"
                        + " with ALTER TABLE " + sql.vtable.getFullName() + " SET SYNCHRONIZE FROM remote_table "
                        + " IN 'jdbc:..'");
                endTime();
            }
        }
        // Measures the whole constructor, including both parses, and marks info as initialized
        // before the buffered events are published.
        long requestInitializationDuration = System.currentTimeMillis() - startRequestInitilizationTime;
        info.setRequestInitializationDuration(requestInitializationDuration);
        info.updateInitializedStatus();
        info.publishEvents();
    }

    /**
     * Test-only constructor: the result output is built at once and no hash is created, so rows go
     * straight to the disk-backed output.
     */
    @VisibleForTesting
    Request(final SQL sql) {
        this.sql = sql;
        this.resultOutput = buildResultOutput();
        this.metricIdentifier = MetricFactory.createRequestIdentifier(-1, 0);
        this.requestSizeChecker = MetricFactory.registerQueryResult(metricIdentifier);
        this.resultSizeChecker = MetricFactory.registerQueryResult(-1, 0, QueryIdentifier.Type.RESULT_OUPUT);
    }

    /**
     * The hash and the disk-backed output are allocated only for error-free requests that are
     * either sub-requests or root SELECT/UNION. The hash is built in parallel mode when the master
     * socket pool has more than one slot. Runs on the whole sub-request tree.
     */
    public void allocateResources() {
        if (!hasError() && ((0 != subId) || (info.getOperation() == SQL.Operation.SELECT || info.getOperation() == SQL.Operation.UNION))) {
            this.hash = new ResultLines(ConfOtherOptions.MASTER_SOCKET_POOL_SIZE.getInt() > 1);
            this.resultOutput = buildResultOutput();
        }
        Arrays.stream(subs).forEach(Request::allocateResources);
    }

    private RequestResultOutput buildResultOutput() {
        return RequestResultOutputFactory.createDiskBacked();
    }

    public int getId() {
        return info.getUniqueId();
    }

    /**
     * Request users privileges should not be verified, only for requests which do not take users as param
     */
    public boolean bypassPrivileges() {
        return bypassPrivileges;
    }

    /**
     * Creates one child per root subquery, with sub ids starting at 1; two subqueries give
     * children 1 and 2. Each child shares this request's unique id, gets its own start time and is
     * added to the query list.
     */
    private void createSubRequests(String hiveSessionId) {
        if (sql.getRootSubQueriesCount() == 0)
            return;

        subs = new Request[sql.getRootSubQueriesCount()];
        for (int n = 0; n < subs.length; n++) {
            Request req = subs[n] = new Request(info.getUniqueId(), n + 1);
            req.sql = sql.getRootSubQuery(n);
            req.parent = this;
            req.selectOnOneNode = selectOnOneNode;
            // Sub-joins and fact joins are labeled SUB_JOIN in info; every other subquery is
            // labeled SUB_SELECT.
            if (req.sql.isSubJoin() || req.sql.isSelectFactJoin()) {
                req.info.setSubOperation(QueryInfo.SubQueryOperation.SUB_JOIN);
            } else {
                req.info.setSubOperation(QueryInfo.SubQueryOperation.SUB_SELECT);
            }
            req.info.setStartTime(System.currentTimeMillis());
            req.fillInformations(hiveSessionId);
            QueryList.add(req.info);
        }
    }

    /**
     * Copies table name, current session schema, parse error and user from the parsed SQL into
     * info, and resets the start time. Empty strings stand in for a missing table or schema.
     */
    private void fillInformations(String hiveSessionId) {
        VTable vt = sql.getVTable();
        if (vt != null)
            info.setTableName(vt.getFullName(), vt.isTemporaryTable());
        else
            info.setTableName("", false);
        Schema currentSchemaForSession = Schemas.getCurrentSchemaForSession(hiveSessionId);
        info.setSchema(currentSchemaForSession == null ? "" : currentSchemaForSession.getName());

        info.setError(sql.getError());
        // Passes true when a physical table is bound but lacks the LOADED flag.
        info.setLoaded(sql.getTable() != null && !sql.getTable().hasFlag(Table.Flag.LOADED));
        info.setUser(sql.getUser());
        info.setStartTime(System.currentTimeMillis());
    }

    public boolean hasJdbcDelegation() {
        return null != jdbcDelegation;
    }

    public long getLongRunningCheck() {
        return longRunningCheck;
    }

    public void setLongRunningCheck(long longRunningCheck) {
        this.longRunningCheck = longRunningCheck;
    }


    /**
     * Spill maps charge each value at the memory size that Results itself estimates.
     */
    @Override
    public long getValueSize(ArrayByte key, Results value) {
        return value.getEstimatedSizeInMemory();
    }

    @Override
    public long getKeySize(ArrayByte key) {
        return key.getMemorySize();
    }

    /**
     * Linear search over the direct sub-requests only. Returns empty when no child has that id.
     */
    public Optional<Request> getSubRequest(final int subId) {
        for (Request r : subs) {
            if (r.getSubRequestId() == subId) return Optional.of(r);
        }
        return Optional.empty();
    }

    public Request[] getSubRequests() {
        return subs;
    }

    public RequestResultOutput getResultOutput() {
        return resultOutput;
    }

    public ResultLines getHash() {
        return this.hash;
    }

    public DuplicateResultLines getHashOrderByOnly() {
        return this.hashOrderByOnly;
    }

    public boolean isSelectOnOneNode() {
        return selectOnOneNode;
    }

    /**
     * Goes through acceptResults, so rows are dropped when the request is no longer running or no
     * output was allocated.
     */
    public void setResults(final List<Object[]> lines) {
        acceptResults(resultOutput, lines);
    }

    @VisibleForTesting
    public static Request newTestRequest() {
        return new Request(new SQL());
    }

    public SQL.Operation getOperation() {
        return sql.operation;
    }

    /**
     * If the statement is CREATE, it's the sql description of the statement
     * Else, it's the original jdbc query
     *
     * @return a SQL description of the statement to run
     */
    public String getStatement() {
        // For CREATE, the parsed statement is returned rather than the text stored in info, which
        // may be masked.
        if (sql.operation == SQL.Operation.CREATE)
            return sql.getStatement();

        return info.getStatement();
    }

    public boolean isInterruptedByReInit() {
        return interruptedByReinit;
    }

    public boolean generateUseSchema() {
        return generateUseSchema;
    }

    /**
     * Marks this request killed, cancels any delegated statement and keeps an existing error over
     * the kill message. The kill then travels up the parent chain only; children learn of it
     * through isKilled.
     */
    public void notifyKill(KillQueryManager.KillContext kc) {
        info.notifyKill();
        sql.cancelDelegatedStatement();
        if (StringUtils.isEmpty(info.getError()))
            info.setError(kc.getMessage());

        for (Request r = this.parent; r != null; r = r.parent)
            r.notifyKill(kc);
    }

    /**
     * A request counts as killed when it or any ancestor was killed, so sub-requests stop with
     * their root.
     */
    public boolean isKilled() {
        if (info.isKilled()) return true;
        for (Request r = this.parent; r != null; r = r.parent) {
            if (r.getInfos().isKilled())
                return true;
        }
        return false;
    }

    /**
     * Starts timing for this request and its direct sub-requests only. Deeper levels are not
     * started here.
     */
    final void startTime() {
        this.info.start();
        for (final Request req : subs) {
            req.getInfos().start();
            RequestIdentifier.logStart(req);
        }
    }


    /**
     * Stops timing, clears the running flag and publishes, in that order, so the published event
     * already shows the stopped state.
     */
    private void endTime() {
        info.stop();
        info.setRunning(false);
        info.publishEvents();
        RequestIdentifier.logEnd(this);
    }

    public QueryInfo getInfos() {
        return info;
    }

    public Level getExceptionLevel() {
        return exceptionLevel;
    }

    public void setExceptionLevel(final Level exceptionLevel) {
        this.exceptionLevel = exceptionLevel;
    }

    @Override
    public String[][] getSchema() {
        return sql.getResultSchema();
    }

    /**
     * Takes the first element of each result-schema row, which serves as the column title.
     */
    public String[] getSchemaTitles() {
        String[] result = new String[sql.getResultSchema().length];
        for (int i = 0; i < sql.getResultSchema().length; i++) {
            result[i] = sql.getResultSchema()[i][0];
        }
        return result;
    }

    /**
     * Error priority is the delegated JDBC error, then the first sub-request with a non-empty
     * error, then this request's own. An empty string counts as no error.
     */
    @Override
    public String getErrorMessage() {
        if (jdbcDelegation != null && StringUtils.isNotEmpty(jdbcDelegation.getError())) {
            return jdbcDelegation.getError();
        } else {
            for (final Request req : subs) {
                String err = req.info.getError();
                if (err != null && err.length() > 0) return err;
            }
        }
        return info.getError();
    }

    /**
     * Because getErrorMessage looks at sub-requests too, a failed child makes its parent report an
     * error.
     */
    public final boolean hasError() {
        String msg = getErrorMessage();
        return (msg != null && msg.length() > 0);
    }

    int getErrorCode() {
        return hasError() ? 1 : 0;
    }

    public void setNbErrors(long nbErrors) {
        this.nbErrors = nbErrors;
    }

    public long getNbErrors() {
        return nbErrors;
    }

    /**
     * Every non-empty message increments nbErrors, but only the first is kept as the message.
     * Later messages are counted and dropped.
     */
    public synchronized void setError(final String s) {
        if (!StringUtils.isEmpty(s)) {
            nbErrors++;
            if (!hasError()) {
                info.setError(s);
            }
        }
    }

    /**
     * Uses >= rather than ==, so a request that was force-finished or over-finished still counts
     * as complete.
     */
    private boolean areAllTasksFinished() {
        return info.getFinishedTask() >= info.getSubmittedTask();
    }

    public boolean isGlobalLimitReached() {
        return this.globalLimitReached;
    }

    public boolean printQueryStatistics() {
        return printQueryStatistics;
    }

    public int getAndIncrementNbResults() {
        return this.nbResults.getAndIncrement();
    }

    public void waitFinished() throws IOException {
        waitFinished(defaultSynchronizer);
    }

    public void waitFinished(RequestSynchronizer synchronizer) throws IOException {
        waitFinished(synchronizer, -1, -1);
    }

    /**
     * Waits with no timeout, then zeroes the task counters and drops the finished-nodes attribute,
     * so the same request can run another round of tasks.
     */
    public void waitFinishedAndReset() throws IOException {
        waitFinished(-1, -1);
        resetInfoFinished();
    }

    /**
     * Waiting on unionRequest completion
     *
     * @param timeOut: the maximum duration (in ms) without updates to wait.
     *                 -1 means infinity
     */
    public void waitFinished(long timeOut) throws IOException {
        waitFinished(timeOut, -1);
    }

    /**
     * Wait for killed requests to finish, up to a time limit specified by timeOutIfKilled
     *
     * @param timeOut          : the maximum duration (in ms) without updates to wait.
     *                         -1 means infinity
     * @param timeOutIfKilled: the maximum duration (in ms) since the start of the wait
     *                         after which a killed request is no longer waited for.
     *                         -1 means no waiting once killed
     */
    public void waitFinished(long timeOut, int timeOutIfKilled) throws IOException {
        waitFinished(defaultSynchronizer, timeOut, timeOutIfKilled);
    }

    /**
     * With timeOut > 0 the wait stops when a whole timeOut passes with no new finished task. For
     * example, with 5000 ms and the count stuck at 3, it returns after one 5000 ms wait. With
     * timeOut <= 0 it polls in 1000 ms slices until completion. Once killed, it returns at once if
     * timeOutIfKilled < 0, otherwise once that many ms have passed since the start.
     */
    public void waitFinished(RequestSynchronizer synchronizer, long timeOut, int timeOutIfKilled) throws IOException {
        try {
            long start = System.currentTimeMillis();
            while (!synchronizer.isCompleted()) {
                if (isKilled()) {
                    if (timeOutIfKilled < 0) return;
                    if (System.currentTimeMillis() - start > timeOutIfKilled) {
                        LOGGER.info("waitFinished: request (" + info.getUniqueId() + ") killed and timeout was reached");
                        return;
                    }
                }
                if (timeOut > 0) {
                    int cur = info.getFinishedTask();
                    synchronizer.waitForCompletion(timeOut);
                    if (cur == info.getFinishedTask())
                        return;

                } else {
                    synchronizer.waitForCompletion(1000);
                }
            }
        } catch (InterruptedException e) {
            // An interrupted wait cancels the request. The cancellation is tagged as a reinit when
            // the cluster is restarting at that moment.
            LOGGER.error("Thread interrupted during waitFinished, cancelling the request.");
            if (Cluster.getInstance().getStatus().isRestarting()) {
                this.interruptedByReinit = true;
            }
            cancel(false);
        }
    }

    /**
     * Each call counts one finished task and wakes the default synchronizer, which re-checks
     * areAllTasksFinished.
     */
    public void finish() {
        info.incrementFinishedTask();
        defaultSynchronizer.statusUpdated();
    }

    /////////////////////////
    /// Hash

    public boolean canConvertGroupByOnFetch() {
        // Both the flag and the current query shape must allow it, so a flag left set from an
        // earlier state cannot enable conversion for an unsuitable query.
        return this.convertGroupByOnFetch && canUseGroupByOnFetch();
    }

    /**
     * Only a root GROUP BY with no ORDER BY and no HAVING can be converted lazily, since those
     * clauses need the full set of groups first.
     */
    private boolean canUseGroupByOnFetch() {
        return subId == 0 && sql.isGroup() && !sql.hasOrderBy() && !sql.hasHaving();
    }

    /**
     * For subqueries, sub-joins and fact joins the flag is forced off. Otherwise it turns on only
     * when the hash has more groups than CONVERT_ON_THE_FLY: with a threshold of 100000, 150000
     * groups enable it and 50000 do not.
     */
    public void updateConvertGroupByOnFetch() {
        if (!this.canUseGroupByOnFetch()) {
            this.convertGroupByOnFetch = false;
        } else if (sql.isSubQuery() ||
                sql.isSubJoin() ||
                sql.isSelectFactJoin()) {
            this.convertGroupByOnFetch = false;
        } else {
            int nbLines = this.hash != null ? this.hash.size() : 0;
            this.convertGroupByOnFetch = ConfOtherOptions.CONVERT_ON_THE_FLY.getInt() < nbLines;
        }
    }

    /**
     * Detailed logging depends on a configuration flag, but the figures in info and the
     * aggregation metrics are updated on every call.
     */
    public void printAndUpdateRequestState() {
        if (ConfMonitoringOptions.PRINT_REQUEST_STATES.getBoolean() && LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("[%d,%d] Memory used : %s ", info.getUniqueId(), subId, FileUtils.byteCountToDisplaySize(this.requestSizeChecker.get())));
            LOGGER.info(String.format("[%d,%d] Result memory used : %s ", info.getUniqueId(), subId,
                    FileUtils.byteCountToDisplaySize(this.resultSizeChecker.get())));
            LOGGER.info(String.format("[%d] Max Memory used : %s ", info.getUniqueId(), FileUtils.byteCountToDisplaySize(this.resultSizeChecker.getAllMaximum())));
            LOGGER.info(String.format("[%d] ResultSet size : %d ", info.getUniqueId(), getNumberOfResults()));
        }
        info.addMasterMemory(resultSizeChecker.getAllMaximum());
        info.addResultSetSize(getResultSetSize());
        info.addDiskUsage(getDiskUsage());
        info.setNbResults(getNumberOfResults());
        info.setHasSpill(hasSpill());

        computeAggregationMetrics();
    }

    /**
     * Result set size is the in-memory usage plus the on-disk size of the same structure chosen by
     * the getters below.
     */
    private long getResultSetSize() {
        return getMasterMemory() + getSizeOfElementOnDisk();
    }

    /**
     * Asks the hash when it exists, and otherwise hashOrderByOnly, whether it can spill. This
     * happens only when converting on fetch or when no disk-backed output is in use.
     */
    private boolean hasSpill() {
        if (convertGroupByOnFetch || resultOutput == null || !resultOutput.isDiskBacked()) {
            return this.hash != null ? this.hash.canSpillToDisk() : this.hashOrderByOnly.canSpillToDisk();
        } else {
            return false;
        }
    }

    /**
     * The usage getters share one priority: the result output when not converting, the hash when
     * converting, then hashOrderByOnly, and 0 when none exists.
     */
    private long getDiskUsage() {
        if (!convertGroupByOnFetch && resultOutput != null) {
            return this.resultOutput.diskUsage();
        } else if (convertGroupByOnFetch && this.hash != null) {
            return this.hash.diskUsage();
        } else if (this.hashOrderByOnly != null) {
            return this.hashOrderByOnly.diskUsage();
        } else {
            return 0;
        }
    }

    private long getSizeOfElementOnDisk() {
        if (!convertGroupByOnFetch && resultOutput != null) {
            return this.resultOutput.sizeOfElementOnDisk();
        } else if (convertGroupByOnFetch && this.hash != null) {
            return this.hash.sizeOfElementOnDisk();
        } else if (this.hashOrderByOnly != null) {
            return this.hashOrderByOnly.sizeOfElementOnDisk();
        } else {
            return 0;
        }
    }

    private long getMasterMemory() {
        if (!convertGroupByOnFetch && resultOutput != null) {
            return this.resultOutput.memoryUsage();
        } else if (convertGroupByOnFetch && this.hash != null) {
            return this.hash.memoryUsage();
        } else if (this.hashOrderByOnly != null) {
            return this.hashOrderByOnly.memoryUsage();
        } else {
            return 0;
        }
    }

    /**
     * Row count follows the same structure priority as the usage getters, so a converting request
     * reports its pending groups rather than rows already emitted.
     */
    public int getNumberOfResults() {
        if (!convertGroupByOnFetch && resultOutput != null) {
            return resultOutput.numberOfResults();
        } else if (convertGroupByOnFetch && hash != null) {
            return this.hash.size();
        } else if (this.hashOrderByOnly != null) {
            return this.hashOrderByOnly.size();
        } else {
            return 0;
        }
    }

    /**
     * Metrics are taken once, from hashOrderByOnly when it exists or else from the hash. Later
     * calls keep the first snapshot, even after the structures are cleared.
     */
    private void computeAggregationMetrics() {
        AbstractResultLines<?> hashInUse = this.hashOrderByOnly != null ? this.hashOrderByOnly : this.hash;
        // Store result statistics if they haven't already been stored
        if (hashInUse != null && requestAggregationMetrics == null) {
            requestAggregationMetrics = hashInUse.getMetrics();

            if (LOGGER.isInfoEnabled() && ConfSpillOptions.SPILL_STATISTICS.getBoolean()) {
                LOGGER.info("Request stats:\n" + new CacheMetricsFormatter(requestAggregationMetrics).format());
            }
        }
    }

    /**
     * Only administrators may kill EXPORT and IMPORT; any other operation may be killed by anyone.
     */
    public static boolean isAllowedToKill(SQL.Operation operation, String user) {
        switch (operation) {
            case EXPORT:
            case IMPORT:
                return PrivilegeEntryPoint.isAdmin(user);
            default:
                return true;
        }
    }

    @VisibleForTesting
    public CacheMetrics getRequestAggregationMetrics() {
        return this.requestAggregationMetrics;
    }

    /**
     * Sets the same submitted count on the whole sub-request tree, so each level waits for the
     * same number of tasks.
     */
    public void setRecursiveSubmittedTask(int nbTask) {
        info.setSubmittedTask(nbTask);
        for (final Request sub : subs) {
            sub.setRecursiveSubmittedTask(nbTask);
        }
    }

    /**
     * Makes the finished count equal the submitted count, then finish() adds one more and wakes
     * waiters, so the >= check passes.
     */
    public void forceFinish() {
        info.setFinishedTask(info.getSubmittedTask());
        finish();
    }

    /**
     * Adds a total row, then one row per file that had errors. For example, three files with 10,
     * 20 and 5 inserts and 0, 2 and 0 errors give {"3 FILES", 35, 2, ""} plus a row for the second
     * file. nbErrors is replaced by the summed count.
     */
    public void addLoadInfos() {
        Collection<LoadInfo> loadInfos = info.getLoadStatus().getLoadInfos();
        if (loadInfos == null) return;
        long inserts = 0;
        long errors = 0;
        for (LoadInfo lf : loadInfos) {
            inserts += lf.nbInsert;
            errors += lf.nbError;
        }
        this.nbErrors = errors;

        Object[] total = new Object[]{loadInfos.size() + " FILES",
                inserts,
                nbErrors,
                ""
        };
        lines.add(total);
        for (LoadInfo lf : loadInfos) {
            if (lf.nbError == 0) continue;
            Object[] line = new Object[]{lf.path, lf.nbInsert, lf.nbError, lf.error};
            lines.add(line);
        }
        // Reaching the configured maximum turns the load into an error. Otherwise a pending kill
        // for this query supplies the error message, if there is one.
        long maxError = ConfLimitOptions.ERROR_MAX.getLong();
        if (this.nbErrors >= maxError) {
            setError("Too many errors during load, see logs for detailled errors (" + this.nbErrors + " >= " + maxError + ")");
        } else {
            KillQueryManager.KillContext ctx = KillQueryManager.getInstance().getKilled(info.getUniqueId());
            if (ctx != null) {
                setError(ctx.getMessage());
            }
        }
    }

    /**
     * A null schema lists the default schema, "%" lists every schema with the schema name added to
     * each row, and an unknown name yields one row holding null.
     */
    private void executeShowTables(final boolean onlyView) {
        // db: null -> default db ; % -> all db ; db -> precise db name
        if (sql.getSchema() == null) {
            showTables(Schemas.getDefault(), false, onlyView);
            return;
        }

        if (sql.getSchema().equals("%")) {
            Schemas.getAll().stream().forEach(s -> showTables(s, true, onlyView));
            return;
        }

        Schema schema = Schemas.get(sql.getSchema());
        if (schema == null) {
            lines.add(new Object[]{null});
            return;
        }
        showTables(schema, false, onlyView);
    }

    /**
     * Tables are sorted first. A LIKE pattern has each % turned into .* and must match the whole
     * name, so "sal%" becomes "sal.*" and matches "sales". An alias gets its own row when it
     * matches too.
     */
    private void showTables(final Schema s, final boolean addSchemaInResponse, final boolean onlyView) {
        List<AbstractTable> tables = new ArrayList<>();
        if (onlyView) {
            tables.addAll(s.getAllViews());
        } else {
            tables.addAll(s.getAll());
        }
        Collections.sort(tables);

        String showOpLike = sql.showOpLike;
        if (showOpLike != null) {
            showOpLike = showOpLike.replaceAll("%", ".*");
        }
        for (AbstractTable vtable : tables) {

            String name = vtable.getName();

            // Only virtual tables are filtered; other table kinds are always listed.
            boolean showIt = vtable.isVTable() ? showVTable((VTable) vtable) : true;
            if (!showIt) {
                continue;
            }

            if (showOpLike == null || name.matches(showOpLike)) {
                Object[] line = addSchemaInResponse ?
                        new Object[]{s.getName(), name} :
                        new Object[]{name};
                lines.add(line);
            }

            //Add alias for display
            String alias = vtable.getAliasName();
            if (alias != null && (showOpLike == null || alias.matches(showOpLike))) {
                Object[] line = addSchemaInResponse ?
                        new Object[]{s.getName(), alias} :
                        new Object[]{alias};
                lines.add(line);
            }
        }
    }

    /**
     * Dummy virtual tables are hidden, as are those the user lacks DESCRIBE rights on; checkRights
     * returns null when access is allowed.
     */
    private boolean showVTable(final VTable vtable) {
        if (vtable.isDummy())
            return false;

        return PrivilegeEntryPoint.checkRights(sql.user, SQL.Operation.DESCRIBE, vtable) == null;
    }

    /**
     * Privileges come for the table, else the schema, else everything visible to the user. When a
     * user is named, rows whose first column differs from it, ignoring case, are dropped.
     */
    private void executeShowGrant() {
        if (sql.getVTable() != null) {
            PrivilegeEntryPoint.getPrivileges(sql.getVTable(), lines, sql.user);
        } else if (sql.getSchema() != null) {
            PrivilegeEntryPoint.getPrivileges(Schemas.get(sql.getSchema()), lines, sql.user);
        } else {
            PrivilegeEntryPoint.getPrivileges(lines, sql.user);
        }
        lines.removeIf(line -> sql.showUser != null && !sql.showUser.equalsIgnoreCase(String.valueOf(line[0])));
    }

    /**
     * Dispatches on the SHOW keyword. Most branches append rows to lines; the memory,
     * dictionaries, table count, masters and config cases hand this request to their own operation
     * classes. An unrecognized keyword adds no rows.
     */
    void executeShow() throws IOException {

        if ("tables".equals(sql.showOp)) {
            executeShowTables(false);
        } else if ("memory".equals(sql.showOp)) {
            ShowMemoryMasterOperation.execute(this);
        } else if ("dictionaries".equals(sql.showOp)) {
            ShowDictionariesMasterOperation.execute(this);
        } else if ("tablecount".equals(sql.showOp)) {
            ShowTableCountMasterOperation.execute(this);
        } else if ("schemas".equals(sql.showOp) || "databases".equals(sql.showOp)) {
            // Schemas are kept only where the user has SHOW rights, then sorted by name. A LIKE
            // text is applied with String.matches as given.
            List<String> schemas;
            if (StringUtils.isEmpty(sql.showOpLike)) {
                schemas = Schemas.getAll().stream()
                        .filter(schema -> PrivilegeEntryPoint.checkRights(info.getUser(), SQL.Operation.SHOW, schema, null) == null)
                        .map(Schema::getName).sorted().collect(Collectors.toList());
            } else {
                schemas = Schemas.getAll().stream()
                        .filter(schema -> schema.getName().matches(sql.showOpLike))
                        .filter(schema -> PrivilegeEntryPoint.checkRights(info.getUser(), SQL.Operation.SHOW, schema, null) == null)
                        .map(Schema::getName).sorted().collect(Collectors.toList());
            }
            schemas.stream().forEach(schema -> lines.add(new Object[]{schema}));
        } else if ("roles".equals(sql.showOp)) {
            for (String str : PrivilegeEntryPoint.getAllRoles()) {
                Object[] line = {str};
                lines.add(line);
            }
        } else if ("role".equals(sql.showOp)) {
            for (String str : PrivilegeEntryPoint.getUserRoles(sql.showUser)) {
                Object[] line = {str};
                lines.add(line);
            }
        } else if ("principals".equals(sql.showOp)) {
            for (String str : PrivilegeEntryPoint.getRoleUsers(sql.showUser)) {
                Object[] line = {str};
                lines.add(line);
            }

        } else if ("grant".equals(sql.showOp)) {
            executeShowGrant();
        } else if ("columns".equals(sql.showOp)) {
            for (Field fi : sql.vtable.fields) {
                Object[] line = {fi.name};
                lines.add(line);
            }
        } else if ("indexes".equals(sql.showOp)) {
            executeShowIndexes();
        } else if ("indexesOld".equals(sql.showOp)) {
            executeShowOldIndexes();
        } else if ("filters".equals(sql.showOp)) {
            for (final VTable.Filter filter : sql.getVTable().getFilters()) {
                Object[] line = {filter.name, filter.source};
                lines.add(line);
            }
        } else if ("create".equals(sql.showOp)) {
            for (final String sline : sql.vtable.getSource().split("\n")) {
                Object[] line = {sline};
                lines.add(line);
            }
        } else if ("functions".equals(sql.showOp)) {
            // Lists the simple names of classes that the classpath scan returns for the function
            // package.
            for (ClassInfo cl : ClassPathUtil.subclasses("io.lornelix.tree.func")) {
                Object[] line = {cl.getSimpleName()};
                lines.add(line);
            }
        } else if ("masters".equals(sql.showOp)) {
            ShowMastersMasterOperation.execute(this);
        } else if ("views".equals(sql.showOp)) {
            executeShowTables(true);
        } else if ("alias".equals(sql.showOp)) {
            executeShowAlias();
        } else if ("config".equals(sql.showOp)) {
            ShowConfigMasterOperation.execute(this);
        }
    }

    /**
     * One wide row per physical index, with count, memory size and the source text of dimensions,
     * values, aggregates and prejoins.
     */
    private void executeShowOldIndexes() {
        for (Table table : sql.vtable.tables) {
            Object[] line = {table.name, table.getCount(), table.getMemorySize(), table.getDimsSource(),
                    table.getValsSource(false), table.getAggsSource(), table.getPrejoinSource()};
            lines.add(line);
        }
    }

    /**
     * Emits one key/value row per property. Four rows are always present per index; dimension,
     * value, aggregate and prejoin rows follow only when the index is not in error.
     */
    private void executeShowIndexes() {
        for (Table table : sql.vtable.tables) {
            lines.add(new Object[]{table.name, ParseShow.IndexKeys.MAIN, table.isMain()});
            lines.add(new Object[]{table.name, ParseShow.IndexKeys.COUNT, table.getCount()});
            lines.add(new Object[]{table.name, ParseShow.IndexKeys.SIZE, table.getMemorySize()});
            lines.add(new Object[]{table.name, ParseShow.IndexKeys.ON_ERROR, table.isOnError()});
            if (table.isOnError()) continue; //Nothing more can be displayed
            table.getDimsList().forEach(
                    (s) -> lines.add(new Object[]{table.name, ParseShow.IndexKeys.KEY, s})
            );
            table.getValsList().forEach(
                    (s) -> lines.add(new Object[]{table.name, ParseShow.IndexKeys.VALUE, s})
            );
            table.getAggsList().forEach(
                    (s) -> lines.add(new Object[]{table.name, ParseShow.IndexKeys.AGGREGATE, s})
            );
            table.getPrejoinList().forEach(
                    (s) -> lines.add(new Object[]{table.name, ParseShow.IndexKeys.PREJOIN, s})
            );
        }
    }

    /**
     * FORMATTED output wraps the column rows in a header and a fixed trailer laid out like Hive's.
     * Expression columns and columns the user may not DESCRIBE are left out.
     */
    void executeDescribe() {
        boolean isFormatted = "FORMATTED".equals(sql.showOp);
        if (isFormatted) {
            lines.add(createDescribeRow("# col_name", "data_type", "source", "comment"));
            lines.add(createDescribeRow("", null, null, null));
        }
        for (final Field fi : sql.getVTable().getColumns()) {
            // Remove expressions from describe, as does Hive
            if (!fi.isExpression() && PrivilegeEntryPoint.checkRights(info.getUser(), SQL.Operation.DESCRIBE, sql.getVTable().getSchema(), sql.getVTable(), Sets.newHashSet(fi.getName())) == null) {
                String[] row = createDescribeRow(fi);
                lines.add(row);
            }
        }
        if (isFormatted) {
            lines.add(createDescribeRow("", null, null, null));
            lines.add(createDescribeRow("# Detailed Table Information", null, null, null));
            lines.add(createDescribeRow("Table Type:", "MANAGED_TABLE", null, null));

            lines.add(createDescribeRow("Table Parameters:", null, null, null));
            lines.add(createDescribeRow("", "totalSize", "0", null));

            lines.add(createDescribeRow("", null, null, null));

            lines.add(createDescribeRow("# Storage Information", null, null, null));
            lines.add(createDescribeRow("Storage Desc Params:", null, null, null));
            lines.add(createDescribeRow("", "field.delim", ",", null));
            lines.add(createDescribeRow("", "serialization.format", ",", null));
        }
    }

    /**
     * Name and type are lowercased, and a missing formula or comment becomes an empty string, so
     * each row has four non-null cells.
     */
    private static String[] createDescribeRow(final Field field) {
        String name = field.getName().toLowerCase();
        String type = field.getType().name().toLowerCase();
        String formula = null == field.getCalculationSource() ? "" : field.getCalculationSource();
        String comment = null == field.getComment() ? "" : field.getComment();
        return createDescribeRow(name, type, formula, comment);
    }

    private static String[] createDescribeRow(final String name, final String type, final String formula, final String comment) {
        return new String[]{name, type, formula, comment};
    }

    /**
     * Uses the statement's table when one is given, or else every virtual table the user may
     * DESCRIBE, sorted. Tables without an alias, and the one with the fixed name checked here, are
     * skipped.
     */
    void executeShowAlias() {
        List<VTable> tables;
        if (sql.vtable != null) {
            tables = Arrays.asList(sql.vtable);
        } else {
            tables = Schemas.getAllowedVTables(sql.user, SQL.Operation.DESCRIBE);
            Collections.sort(tables);
        }
        for (final VTable vtable : tables) {
            if ("indexima_dummy".equalsIgnoreCase(vtable.getName())) continue;
            if (StringUtils.isEmpty(vtable.getAliasName())) continue;
            lines.add(new Object[]{vtable.getAliasName(), vtable.getSchema().getName(), vtable.getName()});
        }
    }

    void executePause() {
        Executor.pause(sql.pause);
    }

    void executeWaitInit() {
        Object[] results = new RequestWaitInit(getSql().pause).execute();
        lines.add(results);
    }

    /**
     * Synchronized so that concurrent workers create exactly one container and none replaces
     * another's entries.
     */
    public synchronized void createHashOrderByOnly() {
        if (hashOrderByOnly == null) {
            this.hashOrderByOnly = new DuplicateResultLines();
        }
    }

    /**
     * putIfAbsent returns the stored Results when the key already exists, and the new partial
     * result is merged into it; a null return means it was inserted as a new group. The size check
     * runs even after the limit is reached.
     */
    public void addResult(final Results results, final ArrayByte dim) {
        ResultLines localHash = this.hash;
        if (localHash == null) return;

        if (!this.globalLimitReached) {
            Results res = addToHash(localHash, dim, results);
            if (res != null) {
                res.addResults(results);
            }
        }
        updateSizeChecker().ifPresent(this::onGlobalLimitReached);
    }

    public void addOrderByOnlyResult(final Results results, final ArrayByte dim) {
        DuplicateResultLines localHash = this.hashOrderByOnly;
        if (localHash == null) return;

        if (!this.globalLimitReached) {

            // Locks the container for each insert, since this path has no parallel mode.
            synchronized (localHash) {
                localHash.put(dim, results);
            }
        }

        updateSizeChecker().ifPresent(this::onGlobalLimitReached);
    }

    /**
     * Sums the memory of both accumulators, because the limit applies to their total.
     */
    private Optional<SizeLimitError> updateSizeChecker() {
        long sz = this.hashOrderByOnly != null ? this.hashOrderByOnly.memoryUsage() : 0;
        sz += this.hash != null ? this.hash.memoryUsage() : 0;
        return requestSizeChecker.updateAndCheck(sz);
    }

    /**
     * Runs its body only on the first breach. It records the error, drops the hash and output
     * contents, and requests an asynchronous kill of the whole query.
     */
    private synchronized void onGlobalLimitReached(SizeLimitError error) {
        if (!this.globalLimitReached) {
            this.globalLimitReached = true;
            this.setError(error.getErrorMesssage());
            ResultLines localHash = this.hash;
            if (localHash != null) {
                localHash.clear();
            }

            RequestResultOutput localResultOutput = this.resultOutput;
            if (localResultOutput != null) {
                localResultOutput.clear();
            }
            KillQueryManager.asyncKill(info.getUniqueId(), info.getUser(), error.getErrorMesssage(), false);
        }
    }


    /**
     * Converts up to nbElements groups into rows in resultOutput, removes those groups from the
     * hash, and returns the rows produced. Keys are removed after the loop, not during iteration.
     * With 2500 groups and chunks of 1000, successive calls return 1000, 1000 and 500 rows, then
     * an empty list.
     */
    private List<Object[]> convertGroupByOnFetch(long nbElements) {
        if (this.hash == null || resultOutput == null) {
            return Collections.emptyList();
        }

        // The total is recorded from the hash size on the first call, before any groups are
        // removed.
        if (info.getNbResult() <= 0) {
            info.setNbResults(this.hash.size());
        }

        if (this.hash.size() == 0) {
            return Collections.emptyList();
        }

        // A request for zero rows is raised to one, so each call makes progress.
        if (nbElements == 0) nbElements += 1;
        Iterable<LineEntry> lines = hash.getLines();
        Line line = new Line(sql, sql.table != null ? sql.table.indexes[0] : null);
        ArrayByte dimKeys = new ArrayByte().init(8);
        int nb = 0;
        List<ArrayByte> toRemove = new ArrayList<>();
        for (LineEntry row : lines) {
            if (nb++ >= nbElements) {
                break;
            }
            calcMerge(row, line, dimKeys);
            toRemove.add(row.getKey());
        }

        for (ArrayByte key : toRemove) {
            hash.remove(key);
        }
        return resultOutput.fetchAllResultsAndClear();
    }

    /**
     * The key holds each dimension value as bytes ending in a 0 byte, read in select order; pdim
     * advances across columns. For a select of country and count with key "FR" plus 0, column 0 is
     * decoded from "FR" and column 1 is evaluated from the merged Results. Without GROUP BY, every
     * column is read from the key.
     */
    private void calcMerge(LineEntry row, Line line, final ArrayByte buf) {
        final byte[] dims = row.getKey().get;
        line.results = row.getValue();
        int pdim = 0;
        Object[] obj = new Object[sql.select.length];
        for (int n = 0; n < sql.select.length; n++) {
            if (!sql.isGroup || sql.selectDim[n]) {
                int c;
                // One buffer is reused for every column, so its size is reset before each value is
                // copied.
                buf.size = 0;
                while ((c = dims[pdim++]) != 0) {
                    buf.add((byte) c);
                }
                switch (sql.selectType[n]) {
                    case LONG:
                        // LONG dimensions are parsed from the byte text. STRING and DOUBLE ones
                        // are decoded as UTF-8 and passed to RequestHelper.getObject.
                        obj[n] = ConvertUtils.byteArrayToLongObject(buf.get, 0, buf.size);
                        break;
                    case STRING:
                        obj[n] = RequestHelper.getObject(this, new String(buf.get, 0, buf.size, Charsets.UTF_8), n);
                        break;
                    case DOUBLE:
                        obj[n] = RequestHelper.getObject(this, new String(buf.get, 0, buf.size, Charsets.UTF_8), n);
                        break;
                }
            } else {
                // Non-dimension columns are computed by the select expression over line.results,
                // the merged Results of this group.
                switch (sql.selectType[n]) {
                    case LONG:
                        obj[n] = RequestHelper.getObject(this, sql.select[n].evalLong(line), n);
                        break;
                    case STRING:
                        obj[n] = RequestHelper.getObject(this, sql.select[n].evalStr(line).toString(), n);
                        break;
                    case DOUBLE:
                        obj[n] = RequestHelper.getObject(this, sql.select[n].evalDouble(line), n);
                        break;
                }
            }
        }
        // Rows are written through acceptResult, so they are dropped once the request stops
        // running.
        acceptResult(resultOutput, obj);
    }

    public SQL getSql() {
        return sql;
    }

    public int getSubRequestId() {
        return this.subId;
    }

    public boolean isSubRequest() {
        return 0 < this.subId;
    }

    @Override
    /**
     * Fetch the results of the query, at least clientFetch lines at a time
     * (bounded below by the configured chunk size).
     * The request result is reset once the fetch returns no more results.
     * As such this method should be called only once per query (except
     * for group by on fetch results, hence the clientFetch parameter).
     */
    public synchronized List<Object[]> getResults(long clientFetch) {
        // For example, clientFetch Long.MAX_VALUE is clamped to Integer.MAX_VALUE, and a fetch of
        // 10 with a chunk size of 1000 becomes 1000. The first empty chunk releases lines and the
        // output, so every later call returns an empty list.
        if (resultOutput == null && lines == null) {
            return Collections.emptyList();
        }
        // Fetching up to Long.MAX_VALUE rows is requested, but JDBC doesn't support it
        int fetch = (int) Math.min(Integer.MAX_VALUE, clientFetch);

        // Just to avoid too much loops on socket
        int fetchToUse = Math.max(fetch, ConfLimitOptions.REQUEST_RESULT_CHUNK_SIZE.getInt());
        if (convertGroupByOnFetch) {
            return convertGroupByOnFetch(fetchToUse);
        } else {
            List<Object[]> res;
            if (resultOutput != null) {
                info.setNbResults(resultOutput.numberOfResults());
                res = resultOutput.fetchResults(fetchToUse);
            } else {
                // Long.sum keeps the end offset from overflowing int; an offset of 5 plus
                // Integer.MAX_VALUE is capped at lines.size().
                int maxFetch = (int) Math.min(lines.size(), Long.sum(currentLineFetch, fetchToUse));
                res = new ArrayList<>(lines.subList(currentLineFetch, maxFetch));
                if (info.getNbResult() <= 0) {
                    info.setNbResults(lines.size());
                }
            }
            currentLineFetch += res.size();
            // Logs result statistics before clearing the output, since the metrics are read from
            // the output itself.
            if (res.isEmpty()) {
                lines = null;
                // Log result statistics before releasing the output
                if (resultOutput != null) {
                    resultOutput.getCacheMetrics().ifPresent(metrics -> {
                        if (LOGGER.isInfoEnabled() && ConfSpillOptions.SPILL_STATISTICS.getBoolean()) {
                            LOGGER.info("Result stats:\n" + new CacheMetricsFormatter(metrics).format());
                        }
                    });

                    resultOutput.clear();
                    resultOutput = null;

                }
            }
            return res;
        }
    }

    public List<Object[]> getResults() {
        return getResults(Long.MAX_VALUE);
    }

    /**
     * Results converted on fetch never sit complete in the output, so they cannot be cached.
     */
    public boolean isCachable() {
        return !convertGroupByOnFetch;
    }
    public List<Object[]> getResultsForCache() {
        return resultOutput.getResultsForCache();
    }

    public long getResultTotalWeight() {
        return resultOutput.totalWeight();
    }

    @VisibleForTesting
    public Vector<Object[]> getResults(int max) {
        return new Vector<>(getResults((long) max));
    }

    /**
     * Fails with NullPointerException once the final empty fetch has set lines to null.
     */
    public void clearResults() {
        lines.clear();
    }

    public void appendResults(Object[] results) {
        lines.add(results);
    }

    public void appendResults(List<Object[]> results) {
        lines.addAll(results);
    }

    public List<Object[]> getLines() {
        return lines;
    }

    public void setRequestRunnerFuture(Future<Integer> value) {
        requestRunnerFuture = value;
    }

    public Future<Integer> getRequestRunnerFuture() {
        return requestRunnerFuture;
    }

    /**
     * A pending request is recorded as killed and cancelled. A request that is not running is
     * closed, and a running one is cancelled. All sub-requests are then switched off and every
     * structure is released.
     */
    @Override
    public void cleanup() {
        requestStateManager.noMoreRunning();

        // Store all pending query as killed
        boolean isPending = info.isPending();
        info.stopPendingStatus();
        if (isPending) {
            info.setKilled(true);
            this.cancelled = true;
        }
        requestSizeChecker.cleanAll();
        if (!info.isRunning()) {
            // Used by pending query that are killed
            close();
        } else {
            cancel(false);
        }
        Arrays.stream(subs).forEach(Request::cleanupSubRequest);
        clearAllResultOutputs();
    }

    /**
     * Only stops row intake and frees memory; sub-requests are not closed or cancelled.
     */
    private void cleanupSubRequest() {
        requestStateManager.noMoreRunning();
        Arrays.stream(subs).forEach(Request::cleanupSubRequest);
        clearAllResultOutputs();
    }

    /**
     * Aggregation metrics are captured before the hashes are cleared, since they are taken from
     * those hashes.
     */
    private synchronized void clearAllResultOutputs() {
        if (this.resultOutput != null) {
            resultOutput.clear();
            this.resultOutput = null;
        }
        computeAggregationMetrics();
        if (this.hashOrderByOnly != null) {
            hashOrderByOnly.clear();
            hashOrderByOnly = null;
        }
        if (this.hash != null) {
            this.hash.clear();
            this.hash = null;
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }


    /**
     * Cancels with the default message; see the two-argument form for the return value.
     */
    public synchronized boolean cancel(boolean force) {
        return cancel(force, "Request cancellation");
    }

    /**
     * Returns true only when the request was not running, in which case it is ended at once with
     * the error. A running request is marked cancelled and killed through KillQueryManager unless
     * already killed, and false is returned. With force, the error and end time are also recorded
     * immediately.
     */
    public synchronized boolean cancel(boolean force, final String errorMessage) {
        info.stopPendingStatus();
        boolean result;
        if (info.isRunning()) {
            cancelled = true;
            if (info.isKilled()) {
                result = false;
            } else {
                LOGGER.info("Cancelling running request: {}, sending kill with error message: '{}'", info.getUniqueId(), errorMessage);
                KillQueryManager.kill(info.getUniqueId(), "", errorMessage, force);
                result = false;
            }
        } else {
            updateCancelState(errorMessage);
            result = true;
        }
        if (force && !result) updateCancelState(errorMessage);
        return result;
    }

    private void updateCancelState(String errorMessage) {
        setError(errorMessage);
        endTime();
    }

    /**
     * Does nothing when the request has already stopped running, though the finally block still
     * publishes and cleans info. Index details are gathered only when the table and both id arrays
     * are set, and only SELECT executions are stored for analysis.
     */
    public void close() {
        try {
            if (!info.isRunning()) return;

            requestSizeChecker.cleanAll();
            if (sql != null && sql.table != null && sql.dimIds != null &&
                    sql.columnIds != null) {
                info.fetchAllIndexInformation(sql);
            }
            info.setRequestEvictions(numberOfEvictionOnDisk());
            endTime();
            if (sql != null && sql.getOperation() == SQL.Operation.SELECT) {
                AnalyserFactory.storeExecution(this);
            }
        } finally {
            info.publishEvents();
            this.info.clean();
        }
    }

    /**
     * Adds the disk eviction counts of whichever of the three structures still exist.
     */
    private long numberOfEvictionOnDisk() {
        long numberOfEvictionOnDisk = 0;
        if (this.hash != null) {
            numberOfEvictionOnDisk += this.hash.numberOfEvictionOnDisk();
        }
        if (this.hashOrderByOnly != null) {
            numberOfEvictionOnDisk += this.hashOrderByOnly.numberOfEvictionOnDisk();
        }
        if (this.resultOutput != null) {
            numberOfEvictionOnDisk += this.resultOutput.numberOfEvictionOnDisk();
        }
        return numberOfEvictionOnDisk;
    }

    /**
     * Assumes a JDBC delegation and an allocated output; both must be set up by the constructor
     * and allocateResources first. The rows are fetched into resultOutput, and a delegate error is
     * prefixed before being stored in info.
     */
    public void executeDelegate() {
        jdbcDelegation.execute(resultOutput, info);
        if (jdbcDelegation.getError() != null) {
            info.setError("External data source error: " + jdbcDelegation.getError());
        }
        long weight = resultOutput.memoryUsage();
        long diskUsed = resultOutput.diskUsage();
        info.addMaxMemoryWorker(weight);
        info.addDiskUsage(diskUsed);
        info.addMasterMemory(weight);
        info.addResultSetSize(getResultSetSize());
        info.setHasSpill(hasSpill());
        // Rows fetched from the external source are counted as a long and capped at
        // Integer.MAX_VALUE.
        info.setNbResults((int) Math.min(Integer.MAX_VALUE, info.getExternal().getNbRowsFetched()));
    }

    /**
     * A parallel ResultLines handles concurrent puts by itself. Otherwise each insert locks on the
     * hash, so two workers with the same key cannot both insert.
     */
    private static Results addToHash(final ResultLines hash, final ArrayByte key, final Results value) {
        //No synchronization needed
        if (hash.isParallel()) return executeAddToHash(hash, key, value);

        final Results results;
        synchronized (hash) {
            results = executeAddToHash(hash, key, value);
        }
        return results;
    }

    private static Results executeAddToHash(final ResultLines hash, final ArrayByte key, final Results value) {
        return hash.putIfAbsent(key, value);
    }

    /**
     * Synchronized so that a reset does not interleave with other synchronized state changes on
     * this request.
     */
    private synchronized void resetInfoFinished() {
        info.setFinishedTask(0);
        info.setSubmittedTask(0);
        removeAttribute(RequestIdentifier.FINISHED_NODES_ATTR);
    }

    /**
     * Follows parent links up to the request with no parent, which is the root with subId 0.
     */
    public Request getRootRequest() {
        Request tmp = this;
        while (tmp.parent != null) {
            tmp = tmp.parent;
        }
        return tmp;
    }

    /**
     * Returns null when the schemas are initialized. Otherwise it returns a localized message that
     * distinguishes initializing from never initialized.
     */
    private String checkNodeInitState() {
        if (!Schemas.isInitialized()) {
            if (Schemas.isInitializing()) {
                return I18n.getCaption("node.is.initializing");
            } else {
                return I18n.getCaption("node.is.not.initialized");
            }
        }
        return null;
    }

    public void acceptResult(Object[] line) {
        acceptResult(resultOutput, line);
    }

    /**
     * The output is passed in as a snapshot so that a concurrent release of the field does not
     * cause a null dereference. Any failure becomes a request error instead of propagating to the
     * worker.
     */
    private void acceptResult(RequestResultOutput localResultOutput, final Object[] line) {
        try {
            requestStateManager.doIfRunning(()-> {
                if (localResultOutput != null) {
                    localResultOutput.acceptResult(line);
                    updateOutputSize(localResultOutput);
                }
            });
        } catch (Exception e) {
            setError("unable to add new result (" + e.getMessage() + ")");
        }
    }

    private void acceptResults(RequestResultOutput localResultOutput, final List<Object[]> lines) {
        try {
            requestStateManager.doIfRunning(()-> {
                if (localResultOutput != null) {
                    localResultOutput.acceptResults(lines);
                    updateOutputSize(localResultOutput);
                }
            });
        } catch (Exception e) {
            setError("unable to add new result (" + e.getMessage() + ")");
        }
    }

    /**
     * A breach of the output size limit triggers the same global limit handling as the hash limit.
     */
    private void updateOutputSize(final RequestResultOutput localResultOutput) {
        Optional<SizeLimitError> error = resultSizeChecker.updateAndCheck(localResultOutput.memoryUsage());
        if (error.isPresent()) {
            onGlobalLimitReached(error.get());
        }

    }

    public void setAttribute(final String key, Object attribute) {
        attributes.put(key, attribute);
    }

    /**
     * The cast is unchecked, so a wrong type parameter fails only when the caller uses the value.
     */
    public <T> Optional<T> getAttribute(final String key) {
        return Optional.ofNullable((T) attributes.get(key));
    }

    public void removeAttribute(final String key) {
        attributes.remove(key);
    }

    /**
     * Outcome of one file in a load. addLoadInfos reads the fields directly to build the summary
     * and per-file error rows.
     */
    public static class LoadInfo implements java.io.Serializable {
        String path;
        long nbInsert;
        long nbError;
        String error;

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setNbInsert(final long nbInsert) {
            this.nbInsert = nbInsert;
        }

        public void setError(final String error) {
            this.error = error;
        }

        public long getNbError() {
            return nbError;
        }

        public void setNbError(final long nbError) {
            this.nbError = nbError;
        }

        public String getError() {
            return error;
        }

        public long getNbInsert() {
            return nbInsert;
        }

    }
}
