/*
 * Streams the rows of a JDBC query into a table load. loadJDBC opens a connection and builds a
 * plain or prepared statement. It reads the result forward-only, turns each row into an Object
 * array through readLine, getDataFromResultSet and convertValue, and passes it to sendInsertRow.
 * While loadJDBC runs, the loader sits in the static LOADERS queue. A Quartz job set up by
 * JDBCChecker scans that queue every WARN_TIMEOUT seconds. It reads the volatile lastRead, stalled
 * and disconnected fields to warn about idle loaders and to disconnect one that stays idle past
 * the disconnect timeout.
 */
package io.lornelix.server.load;

import io.lornelix.Delegate;
import io.lornelix.Field;
import io.lornelix.VTable;
import io.lornelix.collection.Constants;
import io.lornelix.conf.ConfJdbcOptions;
import io.lornelix.conf.ConfMonitoringOptions;
import io.lornelix.exception.LoadColumnException;
import io.lornelix.i18n.I18n;
import io.lornelix.joins.PreJoinSession;
import io.lornelix.server.Client;
import io.lornelix.tree.parsers.ParserUtils;
import io.lornelix.util.Scheduling;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.ScheduleBuilder;
import org.quartz.SimpleScheduleBuilder;

class JdbcDataLoader extends AbstractDataLoader {
    private static final Logger LOGGER = LogManager.getLogger(JdbcDataLoader.class);

    /**
     * One scheduler shared by every loader of this class; processExecuteLoad calls schedule() on
     * it before each load.
     */
    private static final JDBCChecker CHECKER = new JDBCChecker();
    /**
     * A concurrent queue, because the checker job iterates it on a Quartz thread while load
     * threads add and remove themselves.
     */
    private static final Queue<JdbcDataLoader> LOADERS = new ConcurrentLinkedQueue<>();
    /**
     * In seconds, this is both the checker's firing interval and the idle time after which a
     * loader is warned about.
     */
    private static final int WARN_TIMEOUT = 20;
    /**
     * Columns of these SQL types are never fetched: readLine leaves their slot at
     * Constants.NULL_VALUE.
     */
    private static final List<Integer> UNSUPPORTED_JDBC_COLUMN_TYPE = Arrays.asList(Types.BLOB, Types.CLOB, Types.NCLOB, Types.BINARY);
    private final JdbcTimeHelper timeHelper = new JdbcTimeHelper();

    /**
     * System.nanoTime of the last row returned by the driver. It stays zero until the first row,
     * and until then the checker ignores this loader; volatile because the checker job reads it
     * from another thread.
     */
    private volatile long lastRead;
    /**
     * Set by the checker once it has warned, and cleared on every row, so each stall is warned
     * about once.
     */
    private volatile boolean stalled = false;
    /**
     * Once set, errors caught in loadJDBC are reported with the JDBC_SOURCE_DISCONNECTED reason
     * instead of their own exception.
     */
    private volatile boolean disconnected = false;

    private Connection connection;
    private ResultSet set;

    JdbcDataLoader(LoadContext context, int masterNodeId, VTable vTable, int uniqueId, long limit, String user, String tableName) {
        super(context, masterNodeId, vTable, uniqueId, limit, user, tableName);
    }

    @Override
    protected boolean isErrorFatal() {
        return false;
    }

    @Override
    protected boolean processExecuteLoad(PreJoinSession preJoinSession) throws Exception {
        CHECKER.schedule();
        return loadJDBC(preJoinSession);
    }

    @Override
    protected boolean impersonateExecution() {
        return false;
    }

    /**
     * Runs on the checker thread. The flag is set before the result set and connection are closed,
     * so a driver call on the load thread that then fails is reported as a disconnect. If no
     * connection exists yet, only the flag is set; close errors are dropped.
     */
    public void disconnect() {
        disconnected = true;
        if (connection == null) {
            return;
        }
        try {
            if (set != null) {
                set.close();
            }
            connection.close();
        } catch (SQLException ignore) {
        }
    }

    /**
     * Decided by the connect URL alone. When true, loadJDBC closes the connection itself after
     * reading, and autocommit leaves the setting alone on a killed load.
     */
    public boolean shouldCloseConnectionBeforeResultSet() {
        String url = context.getConnect().getUrl();
        return url.contains("jdbc:sqlserver");
    }

    /**
     * A load that is not killed always applies the new value; a killed one skips it only for a SQL
     * Server URL.
     */
    public void autocommit(boolean newVal) throws SQLException {
        if (!isKilled()) {
            connection.setAutoCommit(newVal);
            return;
        }

        boolean closeConnectionBeforeResultSet = shouldCloseConnectionBeforeResultSet();
        if (!closeConnectionBeforeResultSet) {
            connection.setAutoCommit(newVal);
        }
    }

    /**
     * Returns true only when cannotSendInsert stops the read; the end of rows, a reached limit or
     * a read error all return false. SQLExceptions from connecting, autocommit(false), creating or
     * executing the statement, or reading metadata reach the caller; errors while reading rows go
     * to doError.
     */
    public boolean loadJDBC(PreJoinSession preJoinSession) throws SQLException {
        boolean isInterrupted = false;
        long startGetConnection = System.currentTimeMillis();
        long endGetConnection = 0L;

        long startExecuteQuery = 0L;
        long endExecuteQuery = 0L;
        // Number of leading rows to drop; dropped rows are neither converted nor counted toward
        // the limit.
        long skip = context.getParams().getSkip();
        // Registered before connecting; the finally block removes it on every exit path, so the
        // checker never keeps a finished loader.
        LOADERS.add(this);

        long topStart = System.nanoTime();
        // All in nanoseconds. driverTime sums driver calls, transformTime sums readLine, and
        // indeximaTime sums the interrupt and limit checks plus sendInsertRow.
        long driverTime = 0;
        long transformTime = 0;
        long indeximaTime = 0;
        long start = System.nanoTime();
        try (Connection con = Delegate.getConnection(context.getConnect(), getUser())) {
            // Kept in the field so disconnect, autocommit and createStatement can reach the live
            // connection.
            connection = con;
            autocommit(false);
            driverTime += System.nanoTime() - start;
            endGetConnection = System.currentTimeMillis();
            start = System.nanoTime();
            try (Statement statement = createStatement()) {
                // A hint for how many rows the driver fetches per round trip.
                statement.setFetchSize(ConfJdbcOptions.FETCH_SIZE.getInt());
                startExecuteQuery = System.currentTimeMillis();
                LOGGER.info("Starting executing JDBC query...");
                // A PreparedStatement from createStatement already holds the query and its bound
                // parameters. A plain statement gets the query text from context.getPrefix()
                // through Delegate.executeQuery.
                try (ResultSet res = statement instanceof PreparedStatement ? ((PreparedStatement) statement).executeQuery()
                        : Delegate.executeQuery(statement, context.getPrefix())) {
                    // Kept so disconnect can close the result set from the checker thread.
                    set = res;
                    endExecuteQuery = System.currentTimeMillis();
                    driverTime += System.nanoTime() - start;
                    // nbFields sizes the type arrays and the row, and metadata columns 1 to
                    // nbFields are read, so the result needs at least that many columns.
                    int nbFields = computeFieldNumbers();
                    start = System.nanoTime();
                    ResultSetMetaData metaData = res.getMetaData();
                    boolean[] isSupportedType = new boolean[nbFields];
                    int[] types = new int[nbFields];
                    for (int i = 0; i < nbFields; i++) {
                        int columnType = metaData.getColumnType(i + 1);
                        // Example: a BLOB in column 3 gives isSupportedType[2] = false and
                        // types[2] = Types.BLOB.
                        isSupportedType[i] = !UNSUPPORTED_JDBC_COLUMN_TYPE.contains(columnType);
                        types[i] = columnType;
                    }
                    driverTime += System.nanoTime() - start;

                    Client.LineInsertContext ctx = new Client.LineInsertContext(context.getParams().isNoCheck(), this::doError);
                    try {
                        LOGGER.info("Starting reading JDBC result...");
                        start = System.nanoTime();
                        boolean hasNextLine = res.next();
                        driverTime += System.nanoTime() - start;
                        while (hasNextLine) {
                            // Skipped rows refresh lastRead as well, so the checker measures time
                            // since the driver last returned any row.
                            lastRead = System.nanoTime();
                            stalled = false;
                            // Example: skip = 2 only advances the cursor twice, and the third row
                            // is the first one read.
                            if (skip > 0) {
                                skip--;
                                hasNextLine = res.next();
                                continue;
                            }
                            try {
                                start = System.nanoTime();
                                // The row is read before the interrupt and limit checks, so the
                                // row that hits the limit is converted but not sent.
                                Object[] line = readLine(nbFields, types, isSupportedType, res);
                                transformTime += System.nanoTime() - start;
                                start = System.nanoTime();
                                // Cancelling the statement stops the query on the driver side
                                // before the loop ends; only this exit marks the load as
                                // interrupted.
                                if (cannotSendInsert()) {
                                    isInterrupted = true;
                                    statement.cancel();
                                    break;
                                }

                                if (limitReached()) {
                                    statement.cancel();
                                    break;
                                }

                                sendInsertRow(preJoinSession, line, ctx);
                                indeximaTime += System.nanoTime() - start;
                            } catch (Throwable error) {
                                if (disconnected) {
                                    doError(new Exception(I18n.getCaption("load.jdbc.disconnect")), FileLoadStatus.Reason.JDBC_SOURCE_DISCONNECTED);
                                } else {
                                    doError(error);
                                }
                            }
                            start = System.nanoTime();
                            hasNextLine = res.next();
                            driverTime += System.nanoTime() - start;
                        }
                        LOGGER.info("End of read for JDBC results.");
                    } catch (Throwable error) {
                        if (disconnected) {
                            doError(new Exception(I18n.getCaption("load.jdbc.disconnect")), FileLoadStatus.Reason.JDBC_SOURCE_DISCONNECTED);
                        } else {
                            doError(error);
                        }
                    } finally {
                        start = System.nanoTime();
                        try {
                            // Auto-commit is restored however the read ended; a driver that
                            // rejects it is only logged.
                            autocommit(true);
                        } catch (SQLException error) {
                            LOGGER.info("autocommit not available for this driver");
                        }
                        driverTime += System.nanoTime() - start;
                    }

                    // For SQL Server the connection is closed here, before try-with-resources
                    // closes the result set and statement. A close failure is ignored because con
                    // is closed again at the end of the outer try.
                    if (shouldCloseConnectionBeforeResultSet()) {
                        start = System.nanoTime();
                        try {
                            connection.close();
                        } catch (SQLException error) {
                            //will be closed by the main resource
                        }
                        driverTime += System.nanoTime() - start;
                    }

                    long topTime = System.nanoTime() - topStart;
                    if (ConfMonitoringOptions.PRINT_SQL_LOAD_METRICS.getBoolean()) {
                        // Nanoseconds divided by 1_000_000 give milliseconds, and %,d groups the
                        // digits, so 12345 ms prints as 12,345.
                        LOGGER.info(String.format("total = %,d driverTime = %,d transform = %,d indexima = %,d", topTime / 1_000_000, driverTime / 1_000_000, transformTime / 1_000_000, indeximaTime / 1_000_000));
                    }
                }
            }
        } finally {
            LOADERS.remove(this);

            // If connecting failed, endGetConnection stays 0 and the difference is negative; a
            // query that never ran gives 0. Both, and a true 0 ms, are logged as -1.
            long totalGetConnection = endGetConnection - startGetConnection;
            long totalExecuteQuery = endExecuteQuery - startExecuteQuery;
            if (ConfMonitoringOptions.PRINT_SQL_LOAD_METRICS.getBoolean()) {
                LOGGER.info("JDBC: query: (" + context.getPrefix() + ")  connection time: ("
                        + (totalGetConnection > 0 ? totalGetConnection : -1) + "ms) query time: ("
                        + (totalExecuteQuery > 0 ? totalExecuteQuery : -1) + "ms)");
            }
        }
        return isInterrupted;
    }

    /**
     * A query with parameters (LoadParameters.getJdbcParameters) is prepared and takes them, bound
     * with their SQL types.
     */
    private Statement createStatement() throws SQLException {
        List<String> values = context.getParams().getJdbcParameters();
        // With no parameters a forward-only, read-only plain statement is made, and the query text
        // is supplied only at execution.
        if (values.isEmpty()) {
            return connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        }
        List<Integer> types = context.getParams().getJdbcParameterTypes();
        // Parameter i binds to placeholder i + 1 with the type at the same index, so the types
        // list must be at least as long as the values. Example: values ["42"] and types
        // [Types.INTEGER] give setObject(1, "42", INTEGER).
        PreparedStatement statement = connection.prepareStatement(context.getPrefix(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        for (int i = 0; i < values.size(); i++) {
            statement.setObject(i + 1, values.get(i), types.get(i));
        }
        return statement;
    }

    private Object[] readLine(int fieldCount, int[] types, boolean[] isSupportedType, ResultSet resultSet) throws SQLException {
        // Slots for unsupported columns, and any slot past the last read field, keep NULL_VALUE.
        Object[] line = new Object[fieldCount];
        Arrays.fill(line, Constants.NULL_VALUE);

        // i counts only non-calculated fields, so it is both the slot and the zero-based column.
        // Example: fields a, calc, b map a to column 1 and b to column 2. The non-calculated
        // fields must not outnumber fieldCount.
        int i = 0;
        for (Field field : vTable.getFields()) {
            if (field.isCalculatedField()) {
                continue;
            }
            if (!isSupportedType[i]) {
                i++;
                continue;
            }
            line[i] = getDataFromResultSet(resultSet, i + 1, types[i], field);
            i++;
        }
        return line;
    }

    private Object getDataFromResultSet(ResultSet res, int idx, int columnType, Field field) throws SQLException {
        Object value;
        // DATE and both timestamp types go through timeHelper, which handles calendar-less
        // drivers; every other type uses getObject. All results then pass through convertValue.
        switch (columnType) {
            case Types.DATE:
                value = timeHelper.readDate(res, idx, field);
                break;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                value = timeHelper.readTimestamp(res, idx, field);
                break;
             default:
                value = res.getObject(idx);
        }
        return convertValue(field, value);
    }

    private Object convertValue(Field field, Object value) {
        try {
            Object escapedValue;
            // Only STRING fields are turned to text and passed through escapeNullChar; null values
            // stay null.
            if (Field.Type.STRING == field.getType() && null != value) {
                escapedValue = ParserUtils.escapeNullChar(value.toString());
            } else {
                escapedValue = value;
            }
            return valueConverter.extractValue(field, escapedValue, false);
        } catch (Exception e) {
            // Any conversion failure is wrapped with the table and field names; loadJDBC catches
            // it per row.
            throw new LoadColumnException(vTable.getName(), field.getName(), e);
        }
    }

    private static class JDBCChecker extends Scheduling {
        private static final String TRIGGER_GROUP = "JDBCChecker";
        private static final String TRIGGER_NAME = "connectionCheck";

        JDBCChecker() {
            // The Quartz trigger is identified by this group and name and fires CheckerJob.
            super(TRIGGER_GROUP, TRIGGER_NAME, CheckerJob.class);
        }

        @Override
        protected ScheduleBuilder<?> getSchedule() {
            // Fires every WARN_TIMEOUT seconds without end; a missed firing runs at once.
            return SimpleScheduleBuilder.simpleSchedule().withIntervalInSeconds(WARN_TIMEOUT).repeatForever().withMisfireHandlingInstructionFireNow();
        }

        @Override
        protected Logger getLogger() {
            return JdbcDataLoader.LOGGER;
        }
    }


    /**
     * Public, because Quartz creates job instances by reflection.
     */
    public static class CheckerJob implements Job {
        public void execute(JobExecutionContext context) throws JobExecutionException {
            long now = System.nanoTime();
            for (JdbcDataLoader l : JdbcDataLoader.LOADERS) {
                // Loaders that have not read a row yet, or are already disconnected, are left
                // alone.
                if (l.lastRead == 0 || l.disconnected) {
                    continue;
                }
                // Whole seconds, truncated, so 20.9 s counts as 20 and does not exceed
                // WARN_TIMEOUT.
                long elapse = (now - l.lastRead) / 1_000_000_000L;
                if (!l.stalled && elapse > WARN_TIMEOUT) {
                    l.stalled = true;
                    LOGGER.warn("Loader did not respond since more than " + WARN_TIMEOUT + " seconds.");
                }
                // Example with a disconnect timeout of 60: a check at elapse 21 warns, and a later
                // check at elapse 61 disconnects. If elapse already exceeds both limits, the
                // loader is warned and disconnected in the same pass.
                if (l.stalled && elapse > ConfJdbcOptions.DISCONNECT_TIMEOUT.getInt()) {
                    LOGGER.warn("Loader did not respond since more than " + ConfJdbcOptions.DISCONNECT_TIMEOUT.getInt() + " seconds, disconnecting...");
                    l.disconnect();
                }
            }
        }
    }

}
