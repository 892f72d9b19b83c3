package io.lornelix.server.load;

import io.lornelix.Field;
import io.lornelix.KillQueryManager;
import io.lornelix.VTable;
import io.lornelix.ValueConverter;
import io.lornelix.conf.ConfHistoryOptions;
import io.lornelix.conf.ConfLimitOptions;
import io.lornelix.conf.ConfOtherOptions;
import io.lornelix.exception.IndexTooBigException;
import io.lornelix.exception.LoadColumnException;
import io.lornelix.file.HadoopFile;
import io.lornelix.i18n.I18n;
import io.lornelix.joins.PreJoinExecutor;
import io.lornelix.joins.PreJoinSession;
import io.lornelix.server.Client;
import io.lornelix.server.Cluster;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.message.LoadFeedback;
import io.lornelix.server.net.message.LoadResponse;
import io.lornelix.server.query.BigIndexQueries;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class to load a file.
 */
abstract class AbstractDataLoader extends DataLoader {
    /**
     * Shared by every loader in the JVM and never reset; it only numbers files in the
     * start-of-load log line.
     */
    private static final Logger LOGGER = LogManager.getLogger(AbstractDataLoader.class);
    private static final String LOAD_ERROR_FORMAT = "Load failure for index %s on field, if provided, %s for insertion line %d. Number of errors : %d. Message : \"%s\"";
    private static final AtomicLong FILE_COUNTER = new AtomicLong();

    /**
     * Options are read once, when the loader is built. Both rates are used as modulo divisors, so
     * they must be positive.
     */
    private final int feedBackRate = ConfOtherOptions.LOAD_FEEDBACK_RATE.getInt();
    private final int logRate = ConfHistoryOptions.LOG_INSERT.getInt();
    private final long errorMax = ConfLimitOptions.ERROR_MAX.getLong();
    private final FileLoadStatus status = new FileLoadStatus();
    private final LoadSession loadSession;
    protected final LoadContext context;
    private final int masterNodeId;
    protected final VTable vTable;
    private final int uniqueId;
    private final long limit; // note: -1 for no limit
    private final String user;
    private final String tableName;
    protected final ValueConverter valueConverter;
    private volatile boolean emergencyStop;

    /**
     * Build the file loader.
     *
     * @param context      the load context
     * @param masterNodeId the node requesting the load
     * @param vTable       the table to load into
     * @param uniqueId     the request id
     * @param limit        the maximum number of rows to load
     */
    protected AbstractDataLoader(LoadContext context, int masterNodeId, VTable vTable, int uniqueId, long limit,
            String user, String tableName) {
        this.context = context;
        this.masterNodeId = masterNodeId;
        this.vTable = vTable;
        this.uniqueId = uniqueId;
        this.limit = limit;
        this.user = user;
        this.tableName = tableName;
        this.valueConverter = LoadHelper.buildValueConverter(context);
        // Built last, because it receives this loader.
        this.loadSession = new LoadSession(this, vTable);
    }

    @Override
    public LoadContext getContext() {
        return context;
    }

    @Override
    public int getMasterNodeId() {
        return masterNodeId;
    }

    public VTable getTable() {
        return vTable;
    }

    @Override
    public int getUniqueId() {
        return uniqueId;
    }

    public String getUser() {
        return user;
    }

    /**
     * Check if limits are not reached and if the current task is not killed.
     *
     * @return true if insert cannot proceed, false to proceed with the current insert
     */
    protected boolean cannotSendInsert() {
        // user want to stop all requests
        if (emergencyStop) {
            status.setError("Emergency stop requested");
            status.setFatal(FileLoadStatus.Reason.EMERGENCY_STOP);
            return true;
        }
        // Rows are counted before they are sent. doError and handleLoadColumnException take the
        // row back off this count when it fails.
        status.incInsert();
        // feedback about load performance
        if (status.getNbInsert() % feedBackRate == 0) {
            sendFeedback();
        }
        if (status.getNbInsert() % logRate == 0) {
            LOGGER.info("Request (" + uniqueId + ")" + status.getNbInsert() + " rows inserted into table " + vTable);
        }
        if (status.getNbError() >= errorMax) {
            status.setError("Too many errors during load, see logs for detailed errors.");
            status.setFatal(FileLoadStatus.Reason.TOO_MANY_LOAD_ERROR);
            return true;
        }
        // The kill check comes last, so a killed load still has its feedback and error limit
        // evaluated for this row.
        return isKilled();
    }

    /**
     * Check if the limit is reached. Update the load insert count if it is the case.
     *
     * @return true if insert limit is reached
     */
    protected boolean limitReached() {
        // nbInsert already includes the row being considered. With limit 100 and no errors, the
        // 101st row makes the count 101. It is reset to 100 so that inserts plus errors equal the
        // limit.
        if (-1L != limit && status.getNbInsert() + status.getNbError() > limit) {
            // We need to set NbInsert on the feedback message to keep it consistent if we reach the limit
            status.setNbInsert(limit - status.getNbError());
            return true;
        }
        return false;
    }

    @Override
    public boolean isAlive() {
        if (emergencyStop) {
            return false;
        }
        if (isKilled()) {
            return false;
        }
        // A load stays alive until a fatal reason is recorded, it is stopped, or it is killed.
        return null == status.getFatal();
    }

    protected abstract boolean isErrorFatal();

    @Override
    public void doError(Throwable e) {
        // When errors are not fatal, the reason is null. The failure is then only counted, unless
        // setException maps the exception type to a reason.
        FileLoadStatus.Reason reason = isErrorFatal() ? FileLoadStatus.Reason.LOAD_EXCEPTION : null;
        this.doError(e, reason);
    }

    @Override
    public void doError(Throwable e, final FileLoadStatus.Reason reason) {
        // A node restart stops the load with no counter changes, and no finish message is sent
        // later.
        if (e instanceof Client.ClientRestartException) {
            // TODO what about other cases ?
            LOGGER.error("Load failure due to node down, client will restart...");
            emergencyStop = true;
            return;
        }
        // On a LIMITED table the row keeps its insert count and no fatal reason is set.
        if (e instanceof IndexTooBigException && vTable.hasFlag(VTable.Flag.LIMITED)) {
            // On a limited table, an index that is too big is only a warning
            status.incWarning();
            status.setWarning(e.getMessage());
            return;
        }
        // Each failure overwrites the message and reason, so the last failure's message is the one
        // reported.
        status.setError(e.getMessage());
        status.setFatal(reason);
        if (e instanceof LoadColumnException) {
            handleLoadColumnException((LoadColumnException) e);
            return;
        }
        status.incError();
        // Guards against a negative count when the failure happens before any row was counted, for
        // example in executeLoad.
        if (status.getNbInsert() > 0) {
            status.decInsert();
        }
        // IndexTooBigException, IOException and SQLException set a fatal reason here, which ends
        // the load through isAlive.
        status.setException(e);
        // Only the first failure is logged with its complete stack trace
        if ((status.getNbError() == 1) || (status.getNbError() == Long.MAX_VALUE)) {
            LOGGER.error("Load failure", e);
        } else if (status.getNbError() < ConfLimitOptions.LOAD_LOG_ERROR_MAX.getLong()) {
            LOGGER.error("Load failure " + e.getMessage());
        }
    }

    /**
     * The row counts as an error and leaves the insert count. Logging is capped: with a maximum of
     * 100, errors 1 to 99 are logged, only the first with its cause's stack trace. The 100th
     * prints a notice. Later ones are silent and no longer update the error message.
     */
    protected void handleLoadColumnException(LoadColumnException loadColumnException) {
        Throwable cause = loadColumnException.getCause();
        status.incError();
        status.decInsert();
        status.incLoadColumnError();
        long logErrorMax = ConfLimitOptions.LOAD_LOG_ERROR_MAX.getLong();
        if (status.getNbLoadColumnError() == logErrorMax) {
            LOGGER.error("There is " + status.getNbLoadColumnError() + " on " + logErrorMax
                    + " maximum errors during load for conversion type. "
                    + "We won't print anymore message. "
                    + "You can increase the property 'log.load.error.max' to see more error logs of this type.");
            return;
        } else if (status.getNbLoadColumnError() > logErrorMax) {
            return;
        }

        // The line number shown is the insert count after this row was removed from it.
        String message = String.format(LOAD_ERROR_FORMAT, loadColumnException.getTable(),
                loadColumnException.getField(), status.getNbInsert(), status.getNbLoadColumnError(),
                cause.getMessage());
        if (status.getNbLoadColumnError() == 1) {
            LOGGER.error(message, cause);
        } else {
            LOGGER.error(message);
        }
        status.setError(message);
    }

    /**
     * Actually generic part of the load.
     *
     * @see #processExecuteLoad(PreJoinSession)
     */
    private void executeLoad() {
        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Start loading " + context.getPath());
            }
            // The order is kill check, swap check, prejoin start, file processing, then waiting
            // for inserts. The kill and swap checks run before any prejoin session is opened.
            if (isKilled()) {
                return;
            }
            // Check if a swap is running on the target table
            // We want to avoid the case of inserting data in something about to be
            // deleted.
            // This is done after the killed test to avoid counting
            // too much on loading errors.
            if (checkLoadOnSwappedTable(vTable)) {
                return;
            }
            boolean isInterrupted = false;
            // The prejoin session is always stopped in the finally block. If processing throws,
            // isInterrupted is still false there.
            final PreJoinSession preJoinSession = PreJoinExecutor.getInstance().startJoinComputing(uniqueId, vTable,
                    loadSession);
            try {
                isInterrupted = processExecuteLoad(preJoinSession);
                // Inserts are waited for before join computing stops, so queued rows are not left
                // behind it.
                loadSession.waitForAllInsertRowTasks();
            } finally {
                PreJoinExecutor.getInstance().stopJoinComputing(preJoinSession, isInterrupted);
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Done loading " + context.getPath());
            }

        } catch (Throwable e) {
            this.doError(e);
        } finally {
            // Closed on every path, including the early returns for a kill or a swapped table.
            loadSession.close();
        }
    }

    /**
     * Specific execution for file types.
     *
     * @param preJoinSession the active prejoin session
     * @return true if the load was interrupted, false if it ended normally
     * @throws Exception on load failure
     */
    protected abstract boolean processExecuteLoad(PreJoinSession preJoinSession)
            throws Exception;

    protected void sendInsertRow(final PreJoinSession preJoinSession, final Object[] row,
            Client.LineInsertContext context) throws Exception {
        loadSession.insertRow(preJoinSession, vTable, row, uniqueId, context);
    }

    @Override
    public void userExecute(int iCore) {
        // During a cluster restart the load is dropped without recording any error.
        if (Cluster.getInstance().getStatus().isRestarting()) {
            return;
        }
        // A missing table is always fatal, whatever isErrorFatal returns.
        if (vTable == null) {
            this.doError(new IllegalArgumentException(String.format("Table (%s) not found", tableName)),
                    FileLoadStatus.Reason.LOAD_EXCEPTION);
            return;
        }
        FILE_COUNTER.incrementAndGet();
        LOGGER.info("Loading partition {}: {} (fileIndex={}) into {}", context.getPrefix(), context.getMaskedPath(),
                FILE_COUNTER, vTable.getName());
        // The load runs as a proxy of the requesting user on top of HadoopFile's UGI, so remote
        // file access uses that user's identity. A null or empty user fails before anything is
        // read.
        if (impersonateExecution()) {
            try {
                if (StringUtils.isEmpty(user)) {
                    throw new IOException("No user provided for impersonation.");
                } else {
                    UserGroupInformation ugi = UserGroupInformation.createProxyUser(user,
                            HadoopFile.getUGI());
                    ugi.doAs((PrivilegedExceptionAction<Void>) () -> {
                        executeLoad();
                        return null;
                    });
                }
            } catch (IOException | InterruptedException e) {
                this.doError(e);
                LOGGER.error("Fail creating the proxy user.", e);
            }
        } else {
            executeLoad();
        }
    }

    protected abstract boolean impersonateExecution();

    @Override
    public void end() {
        // The loader is removed from the kill manager before the finish message is sent.
        KillQueryManager.getInstance().remove(this, uniqueId);
        sendFinish();
    }

    private void sendFinish() {
        if (!emergencyStop) {
            // Only the log prints Long.MAX_VALUE as 1. The response carries the raw count.
            long nbErrorToPrint = (status.getNbError() == Long.MAX_VALUE) ? 1 : status.getNbError();
            LOGGER.info("Request ({}) - Load finish {}: {} inserts, {} errors.", uniqueId, context.getMaskedPath(),
                    status.getNbInsert(), nbErrorToPrint);
            final LoadResponse.Builder builder = LoadResponse.newBuilder().setRequestUniqueId(uniqueId)
                    .setPath(context.getPath()).setInsertCount(status.getNbInsert())
                    .setErrorCount(status.getNbError()).setWarningCount(status.getNbWarning());
            if (null != status.getFatal()) {
                builder.setReason(status.getFatal().toString());
            }
            if (null != status.getError()) {
                builder.setErrorMessage(status.getError());
            }
            if (null != status.getWarning()) {
                builder.setWarningMessage(status.getWarning());
            }
            // Per-node submitted counters are sent only in the finish message, not in feedback.
            loadSession.submittedInsertCounters()
                    .forEach((nodeId, counter) -> builder.putSubmittedInsertCounters(nodeId, counter.get()));
            NetworkService.instance().sendToNode(masterNodeId, builder.build());
        } else {
            LOGGER.warn("Did not send load finish due to emergency stop...");
        }
    }

    /**
     * Feedback carries the same counters and messages as the finish message, and is suppressed
     * after an emergency stop.
     */
    private void sendFeedback() {
        if (!emergencyStop) {
            final LoadFeedback.Builder builder = LoadFeedback.newBuilder().setRequestUniqueId(uniqueId)
                    .setPath(context.getPath()).setInsertCount(status.getNbInsert())
                    .setErrorCount(status.getNbError()).setWarningCount(status.getNbWarning());
            if (null != status.getFatal()) {
                builder.setReason(status.getFatal().toString());
            }
            if (null != status.getError()) {
                builder.setErrorMessage(status.getError());
            }
            if (null != status.getWarning()) {
                builder.setWarningMessage(status.getWarning());
            }
            NetworkService.instance().sendToNode(masterNodeId, builder.build());
        }
    }

    @Override
    public boolean isSafelyKillable() {
        return true;
    }

    @Override
    public void stopTask() {
        // Only sets the flag. The next cannotSendInsert call records EMERGENCY_STOP and ends the
        // loop.
        emergencyStop = true;
    }

    @Override
    public boolean isStopped() {
        return emergencyStop;
    }

    /**
     * Check if the load is concerning a swapped index.
     *
     * @param table the table
     * @return true if an error has been set
     */
    protected boolean checkLoadOnSwappedTable(VTable table) {
        // on swapped structure, insertion is impossible if the server option is
        // set to false.
        if (!BigIndexQueries.BIG_INDEX_ENABLE && table.hasSwappedIndex()) {
            status.setError(I18n.getCaption("bigindex.insertion.on.swapped.structure"));
            status.setFatal(FileLoadStatus.Reason.LOAD_EXCEPTION);
            return true;
        }
        return false;
    }

    /**
     * Calculates the number of fields in the VTABLE.
     *
     * @return the number of non calculated fields
     */
    protected int computeFieldNumbers() {
        // Fields with a calcSource are computed and are not counted.
        int nbFields = 0;
        for (Field fi : vTable.fields) {
            if (fi.calcSource == null) {
                nbFields++;
            }
        }
        return nbFields;
    }
}
