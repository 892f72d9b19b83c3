/*
 * Routes work on virtual tables backed by external JDBC sources to a per-dialect JDBCDelegation,
 * chosen by the URL text before its second colon, and offers static helpers to open connections,
 * create statements and run queries with a timeout. The execute, fetch, show-tables and count
 * methods look up the delegation for the wrapped VTable or a named source type and forward the
 * call. On failure they record a message in the error field instead of throwing, so callers must
 * check hasError or getError afterwards. The static DELEGATORS registry is filled at class load
 * and can be extended with addDelegation. Connections come from JDBCConnectionPools unless a
 * driver version is given; then a fresh connection is made through CustomDriverLoader and the
 * caller must close it.
 */
package io.lornelix;

import com.foundationdb.sql.StandardException;

import io.lornelix.conf.ConfJdbcOptions;
import io.lornelix.conf.ConfSecurityOptions;
import io.lornelix.jdbc.Drivers;
import io.lornelix.jdbc.JDBCConnect;
import io.lornelix.jdbc.JDBCConnectionPools;
import io.lornelix.jdbc.JDBCDelegation;
import io.lornelix.jdbc.external.ExternalShowTable;
import io.lornelix.jdbc.external.bigquery.BigQueryDelegation;
import io.lornelix.jdbc.external.denodo.DenodoDelegation;
import io.lornelix.jdbc.external.h2.H2Delegation;
import io.lornelix.jdbc.external.hive.HiveDelegation;
import io.lornelix.jdbc.external.impala.ImpalaDelegation;
import io.lornelix.jdbc.external.oracle.OracleDelegation;
import io.lornelix.jdbc.external.postgresql.PostgresDelegation;
import io.lornelix.jdbc.external.redshift.RedshiftDelegation;
import io.lornelix.jdbc.external.sap.hana.SapHanaDelegation;
import io.lornelix.jdbc.external.snowflake.SnowflakeDelegation;
import io.lornelix.jdbc.external.sqlserver.SQLServerDelegation;
import io.lornelix.server.events.QueryExternalInformation;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.result.ResultSink;
import io.lornelix.tree.SQL;
import io.lornelix.util.HadoopHelper;
import io.lornelix.util.NamedThreadFactory;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Delegate {
    static private final Logger LOGGER = LogManager.getLogger(Delegate.class);
    /**
     * Operations that may be delegated at all; isDelegatedOperation further restricts SELECT by
     * its limit.
     */
    private static final Set<SQL.Operation> DELEGATED_OPERATIONS = EnumSet.of(SQL.Operation.CREATE, SQL.Operation.SELECT,
            SQL.Operation.UNION, SQL.Operation.ADD_INDEX, SQL.Operation.SYNCHRONIZE);

    /**
     * Used only by executeQueryTimeOut, which runs a query on one of these threads so the caller
     * can stop waiting after the configured timeout.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool(new NamedThreadFactory("Delegate"));

    /**
     * Keys are URL prefixes such as "jdbc:postgresql", the exact text that getDelegator cuts from
     * a JDBC URL. This is one plain HashMap shared by every caller, and addDelegation writes to it
     * at runtime.
     */
    private static final Map<String, JDBCDelegation> DELEGATORS = new HashMap<>();

    static {
        Delegate.DELEGATORS.put("jdbc:hive2", new HiveDelegation());
        Delegate.DELEGATORS.put("jdbc:h2", new H2Delegation());
        Delegate.DELEGATORS.put("jdbc:postgresql", new PostgresDelegation());
        Delegate.DELEGATORS.put("jdbc:snowflake", new SnowflakeDelegation());
        Delegate.DELEGATORS.put("jdbc:bigquery", new BigQueryDelegation());
        Delegate.DELEGATORS.put("jdbc:oracle", new OracleDelegation());
        Delegate.DELEGATORS.put("jdbc:sqlserver", new SQLServerDelegation());
        Delegate.DELEGATORS.put("jdbc:redshift", new RedshiftDelegation());
        Delegate.DELEGATORS.put("jdbc:impala", new ImpalaDelegation());
        Delegate.DELEGATORS.put("jdbc:sap", new SapHanaDelegation());
        Delegate.DELEGATORS.put("jdbc:vdb", new DenodoDelegation());

    }

    public static Map<String, JDBCDelegation> getDelegators() {
        // A new map is returned, so callers cannot add or remove registry entries through it; the
        // delegation objects themselves are shared.
        return new HashMap<>(DELEGATORS);
    }

    /**
     * Check if requested operation can be delegated to a JDBC source.
     * Operations that can be delegated by default are defined by
     * DELEGATED_OPERATIONS
     * @param sql the SQL operation to evaluate
     * @return true if operation delegated to JDBC source
     */
    public static boolean isDelegatedOperation(SQL sql) {

        boolean isDelegatedOperation = DELEGATED_OPERATIONS.contains(sql.operation);

        if (!isDelegatedOperation) return false;

        // A SELECT is delegated only when its limit is non-zero: a limit of 0 gives false, and any
        // other value, negative included, gives true.
        if (sql.operation == SQL.Operation.SELECT)
            return sql.limit != 0;

        return true;
    }

    public static void addDelegation(String name, JDBCDelegation delegation) {
        // Replaces any existing entry under the same key. The name must be in the "jdbc:xxx"
        // prefix form, or URL-based lookups will never find it.
        DELEGATORS.put(name, delegation);
    }

    public static boolean hasDelegation(String name) {
        return DELEGATORS.containsKey(name);
    }

    public static boolean loadDriver(String name) {
        return loadDriver(name, true);
    }

    /**
     * Class.forName loads and initialises the class, which is how JDBC drivers usually register
     * themselves with DriverManager. Any Exception, such as ClassNotFoundException, yields false;
     * Errors such as LinkageError are not caught.
     */
    public static boolean loadDriver(String name, boolean logError) {
        try {
            Class.forName(name);
            return true;
        } catch (Exception e) {
            if (logError)
                LOGGER.error("Fail loading driver '" + name + "'.", e);
            return false;
        }
    }

    /**
     * Null means no failure. It is set by the instance methods and never cleared, so a Delegate
     * reused after a failure keeps reporting the old message.
     */
    private String error;

    private final VTable vtable;

    private final SQL sql;

    /**
     * Leaves sql and vtable null, so only methods that take their inputs as arguments, such as
     * generateJDBCURL and showTables, can be used. The vtable-based methods hit a
     * NullPointerException inside their try blocks and record it as an error.
     */
    public Delegate() {
        this.sql = null;
        vtable = null;
    }

    /**
     * The only constructor that sets sql, so execute needs this form; the vtable is taken from the
     * SQL tree.
     */
    public Delegate(SQL sql) {
        this.sql = sql;
        this.vtable = sql.vtable;
    }

    /**
     * For fetchLines, fetchSampling and countLines. With sql left null, execute would pass null to
     * the delegation.
     */
    public Delegate(VTable vtable) {
        this.vtable = vtable;
        this.sql = null;
    }

    public String getError() {
        return error;
    }

    public static JDBCDelegation getDelegator(VTable vt) {
        String uri = vt.getJdbcUri();
        if (uri != null && uri.startsWith("jdbc:")) {
            int cut = uri.indexOf(':', 5);
            return DELEGATORS.get(uri.substring(0, cut));
        }
        return null;
    }

    /**
     * The source type is turned into a registry key, e.g. "postgresql" becomes "jdbc:postgresql".
     * On a miss it records an error as well as returning null.
     */
    public JDBCDelegation getDelegatorByType(String externalSource) {
        String key = "jdbc:" + externalSource;
        JDBCDelegation delegation = DELEGATORS.get(key);
        if (delegation == null) {

            this.error = "No JDBC delegation found for '" + externalSource + "'";
        }
        return delegation;
    }

    /**
     * Same prefix extraction as the static lookup, but it records an error on a miss. A null URI
     * throws here, which every caller catches.
     */
    private JDBCDelegation getDelegator() {
        String uri = vtable.getJdbcUri();
        JDBCDelegation delegation = null;
        if (uri.startsWith("jdbc:")) {
            int cut = uri.indexOf(':', 5);
            delegation = DELEGATORS.get(uri.substring(0, cut));
        }
        if (delegation == null) {
            this.error = "No JDBC delegation found for '" + uri + "'";
        }
        return delegation;
    }

    /**
     * The delegation's consumer streams rows into resultSink, and the returned row count is stored
     * on the query's external information. The error text is unwrapped through
     * getExceptionMessage, unlike the fetch and count methods, which use getMessage directly.
     */
    public void execute(ResultSink resultSink, QueryInfo info) {

        try {
            JDBCDelegation delegation = getDelegator();
            if (delegation == null) return;
            long fetchedRows = delegation.execute(sql, delegation.getConsumer(sql, resultSink), info);
            info.getExternal().setNbRowsFetched(fetchedRows);
        } catch (Exception e) {
            LOGGER.error("Fail executing request by delegation.", e);
            this.error = getExceptionMessage(e);
            // Exception messages may be null, and hasError only reports non-empty text, so a
            // fallback keeps the failure visible.
            if (this.error == null) this.error = "Unknown error";
        }
    }

    /**
     * Forwards every argument unchanged, together with the wrapped vtable. Rows are reported
     * through the LineFetcher callback, so nothing is returned.
     */
    public void fetchLines(JDBCDelegation.SQLBuilder builder, String[] insLine, Object[] aggLine,
                           Object[] countLine, QueryExternalInformation infos, JDBCDelegation.LineFetcher line,
                           String user) {

        try {
            JDBCDelegation delegation = getDelegator();
            if (delegation == null) return;
            delegation.fetchLines(vtable, builder,
                    insLine, aggLine, countLine,
                    infos,
                    line,
                    user);
        } catch (Exception e) {
            LOGGER.error("Fail executing fetchLines by delegation.", e);
            this.error = e.getMessage();

            if (this.error == null) this.error = "Unknown error";
        }
    }

    /**
     * Same forward-and-record pattern as fetchLines, with sampling done by the delegation. The log
     * text is the same as in fetchLines, so the two cannot be told apart in logs.
     */
    public void fetchSampling(Field[] fields, String[] insLine, JDBCDelegation.LineFetcher line, boolean disableSamplingCondition, String user) {
        try {
            JDBCDelegation delegation = getDelegator();
            if (delegation == null) return;
            delegation.fetchSampling(vtable,
                    fields,
                    insLine,
                    line,
                    disableSamplingCondition,
                    user);
        } catch (Exception e) {
            LOGGER.error("Fail executing fetchLines by delegation.", e);
            this.error = e.getMessage();

            if (this.error == null) this.error = "Unknown error";
        }
    }

    /**
     * Returns null and records an error when the type is unknown. Exceptions from the delegation
     * are not caught here.
     */
    public String generateJDBCURL(String url, String externalSource, String database, Map<String, String> parameters) {
        JDBCDelegation delegation = getDelegatorByType(externalSource);
        if (delegation == null) return null;
        return delegation.generateJDBCUrl(url, externalSource, database, parameters);
    }

    /**
     * Return a list of tables for a given source type
     *
     * @param url            jdbc source url
     * @param externalSource source type (hive, etc ...)
     * @param database       selected database
     * @param user           username
     * @return The table list
     */
    public List<ExternalShowTable> showTables(String url, String externalSource, String database, String user) {
        // Starts empty, so callers get an empty list, never null, both when no delegation exists
        // and when the call fails; hasError tells these apart from a source with no tables.
        List<ExternalShowTable> tables = new ArrayList<>();
        try {
            JDBCDelegation delegation = getDelegatorByType(externalSource);
            if (delegation == null) return tables;
            tables = delegation.showTables(url, database, user);

            LOGGER.info("Retrieving " + tables.size() + " tables from " + externalSource);
            return tables;
        } catch (Exception e) {
            // The stored message is password-masked because it can contain the JDBC URL.
            this.error = maskAndDisplayStackTraceWithoutPassword("Fail executing show tables by delegation.", e);

            if (this.error == null) this.error = "Unknown error";
        }
        return tables;
    }

    /**
     * The exception is logged as masked text rather than passed to the logger, so credentials in
     * messages or in the root cause's stack trace do not reach the log. Only the masked message is
     * returned.
     */
    private String maskAndDisplayStackTraceWithoutPassword(String message, Exception e) {
        LOGGER.error(message);
        String errorMessage = Drivers.maskPassword(ExceptionUtils.getMessage(e));
        String stackTrace = Drivers.maskPassword(ExceptionUtils.getStackTrace(ExceptionUtils.getRootCause(e)));
        LOGGER.error(errorMessage + " " + stackTrace);
        return errorMessage;
    }

    /**
     * Returns 0 both on a missing delegation and on failure, so a 0 result is ambiguous until
     * hasError is checked.
     */
    public long countLines(String user) {
        try {
            JDBCDelegation delegation = getDelegator();
            if (delegation == null) return 0;
            return delegation.countLines(vtable, user);
        } catch (Exception e) {
            LOGGER.error("Fail executing countLines by delegation.", e);
            this.error = e.getMessage();

            if (this.error == null) this.error = "Unknown error";
            return 0;
        }
    }

    public boolean hasError() {
        // An empty string counts as no error.
        return this.error != null && this.error.length() > 0;
    }

    /**
     * Unlike the other instance methods, this one throws and does not touch the error field. Any
     * failure inside the privileged action becomes a StandardException carrying a
     * whitespace-normalised message and the masked URL.
     */
    public void createFrom(
            String jdbc,
            VTable destination,
            String fromTable,
            String user,
            List<Field> vfields,
            Map<String, Field> hfields,
            String driverVersion
    ) throws StandardException {

            try {
                HadoopHelper.executePrivilegedActionIfNeeded(() ->
                        doCreateFrom(jdbc, destination, fromTable, user, vfields, hfields, driverVersion));
            } catch (Exception e) {
                LOGGER.error("Fail creating from table delegate.", e);
                throw new StandardException("Fail creating the table from JDBC." +
                        " Error is : " + StringUtils.normalizeSpace(getExceptionMessage(e)) +
                        " for JDBC URL : " + Drivers.maskPassword(jdbc));
            }
    }
    /**
     * Appends to vfields and hfields in place, partition columns first and then the rest. Column
     * ids continue from the current vfields size: with vfields empty, 2 partition columns and 3
     * others, the partitions get ids 0 and 1 and the others get 2, 3 and 4.
     */
    private static void doCreateFrom(String jdbc,
                              VTable destination,
                              String fromTable,
                              String user,
                              List<Field> vfields,
                              Map<String, Field> hfields,
                              String driverVersion) throws SQLException {
            final DelegateTableStructureHelper.TableStructure tableStructure =
                    DelegateTableStructureHelper.retrieveTableStructure(
                            jdbc,
                            fromTable,
                            user,
                            driverVersion
                    );

            for (DelegateTableStructureHelper.TableColumn tableColumn : tableStructure.partitionColumns()) {
                final Field field = toField(tableColumn, destination, vfields.size());
                vfields.add(field);
                // hfields is keyed by column name, so a repeated name overwrites the earlier entry
                // while vfields keeps both.
                hfields.put(tableColumn.name(), field);
            }

            final List<DelegateTableStructureHelper.TableColumn> nonPartitionColumns = new ArrayList<>(tableStructure.allColumns());
            // removeAll drops every column equal to a partition column, using TableColumn's
            // equals, so partition columns are not added a second time.
            nonPartitionColumns.removeAll(tableStructure.partitionColumns());
            for (DelegateTableStructureHelper.TableColumn tableColumn : nonPartitionColumns) {
                final Field field = toField(tableColumn, destination, vfields.size());
                vfields.add(field);
                hfields.put(tableColumn.name(), field);
            }

    }

    /**
     * Builds a Field with the given id, copying the name, type, external name, JDBC type,
     * precision and scale, and links it to the destination table.
     */
    private static Field toField(DelegateTableStructureHelper.TableColumn tableColumn, VTable vTable, int columnId) {
        final Field field = new Field()
                .init(tableColumn.name(),
                        tableColumn.type(),
                        false,
                        false);
        field.setTable(vTable);
        field.setExternalName(tableColumn.externalName());
        field.setJdbcColumnType(tableColumn.jdbcColumnType());
        field.setPrecision(tableColumn.precision());
        field.setScale(tableColumn.scale());
        field.setColumnId(columnId);
        return field;
    }

    public static void checkColumnsFromSource(VTable vTable, String user) throws SQLException, IOException, InterruptedException {

        LOGGER.info("Check that the columns in the source table still match those in the Lornelix table:" +
                " {} (using user: {}).", vTable.getQuotedFullName(), user);

        // Exceptions from the check propagate to the caller; nothing is recorded on an instance.
        HadoopHelper.executePrivilegedActionIfNeeded(() -> DelegateTableStructureHelper.checkColumnsFromSource(vTable, user));
    }

    public static Connection getConnection(String jdbc, String user, String driverVersion) throws SQLException {
        // The user is used only for Hive impersonation. The proxy-user parameter is appended only
        // when the URL has no "user=" text anywhere, which also covers an already present proxy
        // user.
        if (ConfSecurityOptions.IMPERSONATION.getBoolean() && jdbc.startsWith("jdbc:hive") && !jdbc.contains("user=")) {
            jdbc = jdbc + ";hive.server2.proxy.user=" + user;
        }
        // DriverManager.setLoginTimeout is a JVM-wide setting, so this affects every later
        // DriverManager connection, not just this one.
        DriverManager.setLoginTimeout(ConfJdbcOptions.TIMEOUT.getInt());
        return getCustomConnection(jdbc, driverVersion);
    }

    public static Connection getConnection(String jdbc, String user) throws SQLException {
        return getConnection(jdbc, user, null);
    }

    public static Connection getConnection(JDBCConnect jdbc, String user) throws SQLException {
        String url = jdbc.getUrl();
        DriverManager.setLoginTimeout(ConfJdbcOptions.TIMEOUT.getInt());
        // When impersonating, the proxy-user URL is used without the stored user and password;
        // otherwise the JDBCConnect credentials are passed through.
        if (ConfSecurityOptions.IMPERSONATION.getBoolean() && url.startsWith("jdbc:hive") && !url.contains("user=")) {
            url = url + ";hive.server2.proxy.user=" + user;
            return getCustomConnection(url, jdbc.getDriverVersion());
        }
        return getCustomConnection(url, jdbc.getUser(), jdbc.getPassword(), jdbc.getDriverVersion());
    }

    /**
     * Return a valid JDBC Connection for URL
     * We use a connection POOL in order to avoid creating
     * connection for every request.
     * Not going through connection pool if non-standard driver version is requested
     * in such case a new connection is obtained for request and needs to be closed
     * once no longer needed!
     *
     * @param url           Jdbc url
     * @param driverVersion non-standrard driver version
     * @return jdbc connection
     * @throws SQLException in case of connection failure
     */
    private static Connection getCustomConnection(String url, String driverVersion) throws SQLException {
        // A null or empty driver version takes a pooled connection; any other value opens an
        // unpooled connection with empty properties.
        if (!needsCustomDriver(driverVersion))
            return JDBCConnectionPools.getInstance().getOrCreate(url);
        Driver driver = CustomDriverLoader.getDriver(url, driverVersion);
        // Per the JDBC Driver contract, connect returns null if the driver does not accept the
        // URL.
        return driver.connect(url, new Properties());
    }

    /**
     * Return a valid JDBC Connection for URL
     * We use a connection POOL in order to avoid creating
     * connection for every request.
     * Not going through connection pool if non-standard driver version is requested
     * in such case a new connection is obtained for request and needs to be closed
     * once no longer needed!
     *
     * @param url           Jdbc url
     * @param user          username
     * @param password      password
     * @param driverVersion non-standrard driver version
     * @return jdbc connection
     * @throws SQLException in case of connection failure
     */
    private static Connection getCustomConnection(String url, String user, String password, String driverVersion) throws SQLException {
        if (!needsCustomDriver(driverVersion))
            return JDBCConnectionPools.getInstance().getOrCreate(url, user, password);
        Driver driver = CustomDriverLoader.getDriver(url, driverVersion);
        Properties props = new Properties();
        // Properties is a Hashtable and rejects null values, so a null user or password throws
        // here on the custom-driver path.
        props.put("user", user);
        props.put("password", password);
        return driver.connect(url, props);
    }

    private static boolean needsCustomDriver(String driverVersion) {
        // The custom driver path is taken only for a non-null, non-empty version string.
        return driverVersion != null && !driverVersion.isEmpty();
    }

    public static Statement createStatement(Connection c) throws SQLException {
        return Delegate.createStatement(c, -1);
    }

    /**
     * A fetch size of 0 or less, including the -1 from the one-argument overload, leaves the
     * driver's default.
     */
    public static Statement createStatement(Connection c, int fetchSize) throws SQLException {
        Statement s = c.createStatement();
        if (fetchSize > 0) {
            s.setFetchSize(fetchSize);
        }
        return s;
    }

    public static ResultSet executeQuery(Statement s, String sql) throws SQLException {
        return executeQuery(s, sql, false);
    }

    /**
     * Runs the query only for its effect: the result set is closed at once and its rows are
     * discarded. A failure on close propagates.
     */
    public static void runQuery(Statement s, String sql, boolean timeOut) throws SQLException {
        ResultSet rs = executeQuery(s, sql, timeOut);
        Throwable primaryException = null;
        if(rs != null) {
            if(primaryException != null) {
                try {
                    rs.close();
                } catch(Throwable closeException) {
                    primaryException.addSuppressed(closeException);
                }
            } else {
                rs.close();
            }
        }
    }

    /**
     * Run a query (using a given statement)
     *
     * @param s       statement to use to run the query
     * @param sql     sql to execute
     * @param timeOut if true, timeout parameters are used
     * @return the query result set
     * @throws SQLException in case of query failure
     */
    public static ResultSet executeQuery(Statement s, String sql, boolean timeOut) throws SQLException {
        // If the driver rejects setQueryTimeout with an SQLException, the query is instead run on
        // POOL and waited on with the same timeout.
        if (timeOut) {
            try {
                s.setQueryTimeout(ConfJdbcOptions.QUERY_TIMEOUT.getInt());
            } catch (SQLException exc) {
                return executeQueryTimeOut(s, sql);
            }
        }
        return s.executeQuery(sql);
    }

    /**
     * Timeout method
     *
     * @param s   statement to use to run the query
     * @param sql sql to execute
     * @return the query result set
     * @throws SQLException in case of timeout or query failure
     */
    private static ResultSet executeQueryTimeOut(Statement s, String sql) throws SQLException {
        // The statement is shared with the worker thread. On timeout, cancel(true) interrupts that
        // thread, and the caller gets an SQLException without waiting further.
        Future<ResultSet> future = POOL.submit(() -> s.executeQuery(sql));
        try {
            // QUERY_TIMEOUT is read as seconds here, matching its use with setQueryTimeout.
            return future.get(ConfJdbcOptions.QUERY_TIMEOUT.getInt(), TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            future.cancel(true);
            throw new SQLException("Time out during Hive query execution");
        } catch (ExecutionException | InterruptedException ex) {
            // A failure inside executeQuery arrives wrapped in ExecutionException and is kept as
            // the cause.
            throw new SQLException("Hive query execution failure.", ex);
        }
    }

    private static String getExceptionMessage(Exception e) {
        // An UndeclaredThrowableException wraps a checked exception, so the wrapped one's message
        // is more useful. The result can still be null, which callers replace with a fallback.
        if (e instanceof UndeclaredThrowableException) {
            UndeclaredThrowableException ut = (UndeclaredThrowableException) e;
            if (ut.getUndeclaredThrowable()!=null){
                return ut.getUndeclaredThrowable().getMessage();
            }
        }
        return e.getMessage();
    }
}
