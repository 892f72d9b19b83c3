/*
 * Turns SQL text into Request objects, runs them through RequestRunner and dispatches each one by
 * its operation in performRequest. The request registry, license helper, id counter and timeout
 * executor are static, so every Master instance shares them. The registry receives requests
 * through allocRequest and drops them in freeRequest. A background thread kills SELECT and UNION
 * requests that run longer than the configured timeout. License calls are forwarded to one
 * LicenseHelper.
 */
package io.lornelix.server;

import com.google.common.annotations.VisibleForTesting;

import io.lornelix.KillQueryManager;
import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.clustering.api.node.NodeStateName;
import io.lornelix.commons.license.License;
import io.lornelix.commons.license.LicenseException;
import io.lornelix.commons.license.LicenseInformations;
import io.lornelix.conf.ConfOtherOptions;
import io.lornelix.conf.UserPrivilegeConfiguration;
import io.lornelix.exec.Executor;
import io.lornelix.hive.IMaster;
import io.lornelix.hive.IRequest;
import io.lornelix.server.clustering.ClusteringService;
import io.lornelix.server.operation.add_index.AddIndexMasterOperation;
import io.lornelix.server.operation.alter_ddl.AlterDdlMasterOperation;
import io.lornelix.server.operation.commit.CommitMasterOperation;
import io.lornelix.server.operation.compact.CompactMasterOperation;
import io.lornelix.server.operation.create_schema.CreateSchemaMasterOperation;
import io.lornelix.server.operation.create_table.CreateTableMasterOperation;
import io.lornelix.server.operation.create_user.CreateUserMasterOperation;
import io.lornelix.server.operation.create_view.CreateViewMasterOperation;
import io.lornelix.server.operation.delete.DeleteMasterOperation;
import io.lornelix.server.operation.drop.DropMasterOperation;
import io.lornelix.server.operation.drop_analytics.DropAnalyticsMasterOperation;
import io.lornelix.server.operation.drop_index.DropIndexMasterOperation;
import io.lornelix.server.operation.drop_schema.DropSchemaMasterOperation;
import io.lornelix.server.operation.drop_user.DropUserMasterOperation;
import io.lornelix.server.operation.export.ExportMasterOperation;
import io.lornelix.server.operation.import_data.ImportMasterOperation;
import io.lornelix.server.operation.integrity_check.TableIntegrityCheckMasterOperation;
import io.lornelix.server.operation.load.LoadMasterOperation;
import io.lornelix.server.operation.rollback.RollbackMasterOperation;
import io.lornelix.server.operation.select.SelectMasterOperation;
import io.lornelix.server.operation.set_config.SetConfigMasterOperation;
import io.lornelix.server.operation.synchronize.SynchronizeMasterOperation;
import io.lornelix.server.operation.truncate.TruncateMasterOperation;
import io.lornelix.server.operation.unload.UnloadMasterOperation;
import io.lornelix.server.operation.use.UseMasterOperation;
import io.lornelix.tree.SQL;
import io.lornelix.tree.parsers.ParseWait;
import io.lornelix.util.NamedThreadFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Master implements IMaster {

    private static final Logger LOGGER = LogManager.getLogger(Master.class);

    /**
     * Registry of live requests, read by the timeout thread and by lookups by id.
     */
    private static final RequestIdentifier REQUESTS = new RequestIdentifier();
    private static LicenseHelper LICENSE_HELPER = new LicenseHelper();
    /**
     * -1 marks the counter as not yet seeded from the node identifier.
     */
    private static final AtomicInteger NB_QUERIES = new AtomicInteger(-1);

    private static ExecutorService TIME_OUT;
    /**
     * Volatile so the checker thread sees the stop signal set by updateTimeOutChecker.
     */
    private static volatile boolean timeoutCheck;

    @VisibleForTesting
    Master() {
        // Each construction re-reads the timeout setting and starts or stops the checker thread.
        updateTimeOutChecker();
    }

    /**
     * A positive SELECT_TIMEOUT starts one checker thread if none is running; zero or less stops
     * it by clearing the flag and interrupting it.
     */
    public static void updateTimeOutChecker() {
        long timeout = ConfOtherOptions.SELECT_TIMEOUT.getLong();
        if (timeout > 0L) {
            if (TIME_OUT == null) {
                TIME_OUT = Executors.newSingleThreadExecutor(new NamedThreadFactory("TimeoutChecker"));
                timeoutCheck = true;
                TIME_OUT.submit(Master::timeOutCheck);
            }
        } else {
            if (TIME_OUT != null) {
                timeoutCheck = false;
                TIME_OUT.shutdownNow();
            }
            TIME_OUT = null;
        }
    }

    private static boolean isTimeoutAble(Request req) {
        return req.getSql().getOperation() == SQL.Operation.SELECT || req.getSql().getOperation() == SQL.Operation.UNION;
    }

    /**
     * Loops until timeoutCheck is cleared, re-reading the timeout on every pass so setting changes
     * take effect without a restart.
     */
    public static void timeOutCheck() {
        while (timeoutCheck) {
            long timeout = ConfOtherOptions.SELECT_TIMEOUT.getLong();
            Master master = Cluster.getInstance().getHost().getMaster();
            // Requests are scanned only while this host has a master.
            if (master != null) {
                try {
                    long time = System.currentTimeMillis();
                    for (Request req : REQUESTS.getRequests()) {
                        // Only SELECT and UNION requests are killed, and a request already killed
                        // is skipped so it is not killed twice.
                        if (req != null &&
                            isTimeoutAble(req) &&
                            time - req.info.getStartTime() > timeout &&
                            !req.info.isKilled()) {
                            req.info.setError("Query timeout > " + timeout + " ms");
                            req.info.kill(null, "Query time out", false);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error("Master error when checking timeout.", e);
                }
            }
            // Polls twenty times per timeout period: a 60000 ms timeout gives a check every 3000
            // ms.
            Executor.pause(timeout / 20L);
        }
    }

    public static Request getRequest(int id) {
        return REQUESTS.getRequest(id);
    }

    public static Request getRequestAndLogMissing(int requestId) {
        Request req = getRequest(requestId);
        // Marking the id as missing makes it log only once, and only when error logging is on.
        if (req == null && LOGGER.isErrorEnabled() && !REQUESTS.isMissing(requestId)) {
            REQUESTS.setMissing(requestId);
            LOGGER.error("Unexpected requestId=" + requestId + " received, skipping to next request.");
        }
        return req;
    }

    public Request getRequestById(int id) {
        return REQUESTS.getRequestById(id);
    }

    public static Master get() throws IOException {
        return Cluster.getInstance().getOrCreateMaster();
    }


    @VisibleForTesting
    public Request createRequest(String sql) {
        return createRequest(sql, "");
    }

    /**
     * The overloads fill defaults: empty user, password and ip, no privilege bypass, a master
     * request, not hidden.
     */
    public Request createRequest(String sql, String user) {
        return createRequest(sql, user, "", "");
    }

    public Request createHiddenRequest(String sql, String user) {
        return createHiddenRequest(sql, user, false);
    }

    public Request createPrivilegedRequest(String sql) {
        // Runs as the first admin-role user, or an empty user if there is none, without bypassing
        // privileges.
        String adminUser = UserPrivilegeConfiguration.firstUserInAdminRole().orElse("");
        return createHiddenRequest(sql, adminUser, false);
    }

    public Request createHiddenRequest(String sql, String user, boolean bypassPrivileges) {
        return createRequest(sql, user, "", "", bypassPrivileges, true, true);
    }

    @Override
    public Request createRequest(String sql, String user, String pass, String ip) {
        return createRequest(sql, user, pass, ip, false);
    }

    public Request createRequest(String sql, String user, String pass, String ip, boolean bypassPrivileges) {
        return createRequest(sql, user, pass, ip, bypassPrivileges, true, false);
    }

    public Request createRequest(String sql, String user, String pass, String ip,
                                 boolean bypassPrivileges, boolean masterRequest, boolean hiddenRequest) {

        // Outside the SERVE state only a wait-init statement gets a real request, so clients can
        // still wait for initialization.
        if (NodeStateName.SERVE != ClusteringService.instance().nodeManager().currentState().nodeState() &&
            !ParseWait.isWaitInit(sql)) {
            // Error-only requests are built without taking an id from the counter.
            return new Request("Cluster is re-initializing, please wait a few seconds...");
        }

        String criticalErrorMsg = Cluster.getInstance().getStatus().getCriticalError();
        if (criticalErrorMsg != null && !criticalErrorMsg.isEmpty()) {
            return new Request(criticalErrorMsg);
        }

        boolean refused = false;
        if (ip != null && ip.length() > 1 && ip.charAt(0) == '/') {
            ip = ip.substring(1);
        }
        if (user == null) user = "";
        if (refused) {
            return new Request("Access refused");
        } else {
            return new Request(sql, user, ip, getNewRequestIdentifier(), bypassPrivileges, masterRequest, hiddenRequest);
        }
    }

    /**
     * Ids start at 1 + nodeId × 1,000,000, so node 3 issues 3000001, 3000002 and so on, apart from
     * other nodes until a node issues a million ids.
     */
    public static int getNewRequestIdentifier() {
        if (NB_QUERIES.get() == -1) {
            // init value
            NB_QUERIES.compareAndSet(-1, 1 + Cluster.getInstance().getHost().getNodeIdentifier() * 1000000);
        }
        return NB_QUERIES.getAndIncrement();
    }

    public License getLicense() {
        return LICENSE_HELPER.getLicense();
    }

    @VisibleForTesting
    public void setLicense(License l) {
        // Replaces the static helper, so the new license applies to every Master.
        LICENSE_HELPER = new LicenseHelper(l);
    }

    public void activateLicense(String licenseContent) throws LicenseException {
        LICENSE_HELPER.activateLicense(licenseContent);
    }

    public LicenseInformations getLicenseStatus() {
        return LICENSE_HELPER.getStatus();
    }

    public void clearLicenseCache() {
        LICENSE_HELPER.clearValidationCache();
    }

    public static int getLimitedTableCount() {
        return LICENSE_HELPER.getLimitedTableCount();
    }

    public static long getLimitedLineCount() {
        return LICENSE_HELPER.getLimitedLineCount();
    }

    public boolean checkLicense(Request request) {
        return LICENSE_HELPER.checkLicense(request);
    }

    /**
     * Runs a USE for the session's current schema before the main operation when the request asks
     * for it.
     */
    private void generateUseSchemaIfNeeded(Request request) throws Exception {
        if (request.generateUseSchema()) {
            Schema schema = Schemas.getCurrentSchemaForSession(request.getSql().getHiveSessionId());
            UseMasterOperation.execute(request, schema.getName());
        }
    }

    @VisibleForTesting
    void performRequest(Request request) {
        long start = System.nanoTime();
        try {

            // Order matters: leave pending state, allocate resources and set the schema before
            // logging the start and dispatching.
            request.getInfos().stopPendingStatus();
            request.allocateResources();

            generateUseSchemaIfNeeded(request);

            RequestIdentifier.logStart(request);

            switch (request.sql.operation) {
                case SELECT:
                case UNION:
                    SelectMasterOperation.execute(request);
                    break;
                case ALTER_DDL:
                    AlterDdlMasterOperation.execute(request);
                    break;
                case DROP:
                    DropMasterOperation.execute(request);
                    break;
                case DROP_ANALYTICS:
                    DropAnalyticsMasterOperation.execute(request);
                    break;
                case ROLLBACK:
                    RollbackMasterOperation.execute(request);
                    break;
                case TRUNCATE:
                    TruncateMasterOperation.execute(request);
                    break;
                case USE:
                    UseMasterOperation.execute(request);
                    break;
                case DROP_SCHEMA:
                    DropSchemaMasterOperation.execute(request);
                    break;
                case CREATE_SCHEMA:
                    CreateSchemaMasterOperation.execute(request);
                    break;
                case CREATE_VIEW:
                    CreateViewMasterOperation.execute(request);
                    break;
                case CREATE:
                    CreateTableMasterOperation.execute(request);
                    break;
                case DELETE:
                    DeleteMasterOperation.execute(request);
                    break;
                case ADD_INDEX:
                    AddIndexMasterOperation.execute(request);
                    break;
                case EXPORT:
                    ExportMasterOperation.execute(request);
                    break;
                case IMPORT:
                    ImportMasterOperation.execute(request);
                    break;
                case TABLE_INTEGRITY_CHECK:
                    TableIntegrityCheckMasterOperation.execute(request);
                    break;
                case APPLY_TOPOLOGY:
                    new RequestApplyTopology(request).execute();
                    break;
                case LOAD:
                    LoadMasterOperation.execute(request);
                    break;
                case CREATE_USER:
                    CreateUserMasterOperation.execute(request);
                    break;
                case DROP_USER:
                    DropUserMasterOperation.execute(request);
                    break;
                case SHOW:
                case SHOW_CONFIG:
                    request.executeShow();
                    break;
                case PAUSE:
                    request.executePause();
                    break;
                case DESCRIBE:
                    request.executeDescribe();
                    break;
                case UNLOAD:
                    UnloadMasterOperation.execute(request);
                    break;
                case DROP_INDEX:
                    DropIndexMasterOperation.executeDropIndex(request);
                    break;
                case COMMIT:
                    CommitMasterOperation.execute(request);
                    break;
                case COMPACT:
                    CompactMasterOperation.execute(request);
                    break;
                case SYNCHRONIZE:
                    SynchronizeMasterOperation.execute(request);
                    break;
                case SET:
                    SetConfigMasterOperation.execute(request);
                    break;
                case WAIT_INIT:
                    request.executeWaitInit();
                    break;
                default:
                    // An unknown operation is only logged, and no error is set on the request.
                    LOGGER.warn("Request '" + request.sql.operation.name() + "' not taken into account");
            }

        } catch (Exception e) {
            // Any failure becomes the request's error; a killed request is logged as a warning
            // instead of an error.
            request.info.setError(e.getMessage());
            if (request.isKilled()) {
                LOGGER.warn(request.sql.operation.name() + " request " + request.getInfos().getUniqueId() + " has been killed and did not complete: " + e.getMessage());
            } else {
                LOGGER.error("Fail performing " + request.sql.operation.name() + " request " + request.getInfos().getUniqueId(), e);
            }
        }
        if (LOGGER.isDebugEnabled()) {
            long elapsed = System.nanoTime() - start;
            LOGGER.debug("Request " + request.sql.operation.name() + " performed in " +
                         formatElapse(elapsed));
        }
    }

    public void launchCommit(Request request) throws IOException {
        // Commits the request's table under the same user; the operation is forced to COMMIT after
        // parsing.
        Request commit = createRequest("COMMIT " + request.getSql().getVTable().getFullName(), request.getSql()
                                                                                                      .getUser());
        commit.getSql().setOperation(SQL.Operation.COMMIT);

        executeAndCleanRequest(commit);
    }

    public void launchHiddenCommit(Request request) throws IOException {
        Request commit = createHiddenRequest("COMMIT " + request.getSql().getVTable().getFullName(),
                                             request.getSql().getUser());
        commit.getSql().setOperation(SQL.Operation.COMMIT);

        executeAndCleanRequest(commit);
    }

    /**
     * Converts nanoseconds to milliseconds and shows seconds above 1000 ms: 2,500,000,000 ns gives
     * "2.5 sec".
     */
    private static String formatElapse(long nanoTime) {
        float ms = nanoTime / 1e6f;
        if (ms > 1000) {
            float s = ms / 1000;
            return s + " sec";
        }
        return ms + " msec";
    }


    @Override
    public int executeRequest(IRequest irequest) {
        return executeRequest(irequest, 0);
    }

    public boolean executeAndCleanRequest(Request request) {
        try {
            executeRequest(request, 0);
            // Returns true when the request ended with an error; cleanup runs in finally even if
            // execution throws.
            return request.hasError();
        } finally {
            RequestHelper.cleanRequestAfterExecution(request);
        }
    }

    public List<Object[]> executeFetchAndCleanRequest(Request request) {
        try {
            executeRequest(request, 0);
            // Long.MAX_VALUE fetches every result row before the finally cleanup releases the
            // request.
            return request.getResults(Long.MAX_VALUE);
        } finally {
            RequestHelper.cleanRequestAfterExecution(request);
        }
    }


    /**
     * Executes a request, hands it to the processor and cleans it up immediately after
     * @param request
     * @param processor
     * @return the value produced by the processor
     */
    public <T> T executeProcessAndCleanRequest(Request request, RequestProcessor<T> processor) throws IOException {
        try {
            executeRequest(request, 0);
            return processor.process(request);
        } finally {
            RequestHelper.cleanRequestAfterExecution(request);
        }
    }

    @FunctionalInterface
    public static interface RequestProcessor<T> {
        T process(Request request) throws IOException;
    }


    public void executeRequestAsynchronously(IRequest irequest) {
        // The -1 here and the 0 in the other paths are passed unchanged to RequestRunner.submit.
        executeRequest(irequest, -1);
    }

    public int executeRequest(IRequest irequest, long timeoutInSecond) {
        // The calling thread's Hive session state is passed along with the request.
        SessionState sessionState = SessionState.get();
        return RequestRunner.submit(this, irequest, sessionState, timeoutInSecond);
    }

    public void closeAllRequests(String errorMessage) {
        ArrayList<Future<Integer>> futureList = new ArrayList<>();
        REQUESTS.closeAllRequests(futureList, errorMessage);
        if (!futureList.isEmpty()) {
            // Gives requests one second to stop after the registry closes them, then interrupts
            // any future not yet cancelled.
            Executor.pause(1000L);
            for (Future<Integer> future : futureList) {
                if (!future.isCancelled()) {
                    future.cancel(true);
                }
            }
        }
    }

    public void allocRequest(Request request) {
        REQUESTS.allocRequest(request);
    }

    public void freeRequest(Request request) {
        // A cancelled or killed request is freed only after the kill confirmation wait and a
        // one-second pause; finally frees it even if the wait throws.
        if (request.isCancelled() || request.getInfos().isKilled()) {
            try {
                KillQueryManager.waitKillConfirmation(request.getInfos().getUniqueId());
            } finally {
                LOGGER.info("Request " + request.getInfos().getUniqueId() + " has been killed and clean up.");
                Executor.pause(1000L);
                effectiveFreeRequest(request);
            }
        } else {
            effectiveFreeRequest(request);
        }
    }

    public static void logState() {
        REQUESTS.logState();
    }

    private void effectiveFreeRequest(Request request) {
        REQUESTS.freeRequest(request);
    }

}
