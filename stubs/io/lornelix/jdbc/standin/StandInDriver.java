// Stand-in for the JDBC drivers and servers of the external databases that can't be had here:
// Oracle, SQL Server, Snowflake, BigQuery, Redshift, SAP HANA, Denodo (jdbc:vdb:), Impala and an
// external Hive (jdbc:hive2:). Registered for their URL schemes (stubs/META-INF/services), it opens
// the database that the system property standin.<scheme> names, by default the H2 file <scheme> in
// the folder of standin.dir (./external) in that database's compatibility mode, or PostgreSQL on
// localhost for Redshift, with the user and password of the connection. It answers, from that
// database's tables and files, the statements that H2 lacks: Hive's desc, describe formatted
// [partition (...)] and SHOW PARTITIONS, whose table files lie in standin.dir's hive2-files folder
// as schema/table/key=value/...; and Snowflake's SHOW TABLES and SHOW VIEWS.
package io.lornelix.jdbc.standin;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.h2.tools.SimpleResultSet;

/**
 * Registers itself with DriverManager when loaded and opens the target connection with the
 * caller's properties. For hive2 and snowflake it wraps that connection in a proxy whose created
 * statements are also proxied, so executeQuery first tries the regex answers and hands the query
 * to the real statement only when answer gives null. All answers come from database metadata and,
 * for Hive, the folder layout, as VARCHAR-only H2 SimpleResultSets.
 */
public final class StandInDriver implements Driver {

    /** The H2 compatibility mode of each scheme; Redshift goes to PostgreSQL. */
    private static final Map<String, String> MODES = Map.of("oracle", "Oracle", "sqlserver", "MSSQLServer", "snowflake", "PostgreSQL",
            "bigquery", "MySQL", "redshift", "", "sap", "Regular", "vdb", "PostgreSQL", "impala", "MySQL", "hive2", "MySQL");
    private static final Pattern DESC = Pattern.compile("(?is)\\s*desc(?:ribe)?\\s+(formatted\\s+)?(\\S+?)(?:\\s+partition\\s*\\((.*)\\))?\\s*");
    private static final Pattern SHOW_PARTITIONS = Pattern.compile("(?is)\\s*show\\s+partitions\\s+(\\S+?)(?:\\s+partition\\s*\\((.*)\\))?\\s*");
    private static final Pattern SHOW = Pattern.compile("(?is)\\s*show\\s+(tables|views)\\s*");

    static {
        try {
            DriverManager.registerDriver(new StandInDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        String scheme = scheme(url);
        if (scheme == null) {
            return null;
        }
        String target = System.getProperty("standin." + scheme, "redshift".equals(scheme) ? "jdbc:postgresql://localhost:5432/redshift"
                : "jdbc:h2:" + dir().resolve(scheme) + ";MODE=" + MODES.get(scheme) + ";AUTO_SERVER=TRUE");
        Connection c = DriverManager.getConnection(target, info);
        if (!"hive2".equals(scheme) && !"snowflake".equals(scheme)) {
            return c;
        }
        // its statements answer what H2 lacks, and pass the rest on
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class}, (p, m, args) -> {
            Object r = invoke(c, m, args);
            return !"createStatement".equals(m.getName()) ? r
                : Proxy.newProxyInstance(Statement.class.getClassLoader(), new Class<?>[] {Statement.class}, (ps, ms, sargs) -> {
                    // Only executeQuery is intercepted, so the same desc or SHOW text sent through
                    // execute goes to the underlying database; real Hive and Snowflake drivers
                    // answer these statements either way.
                    ResultSet answer = "executeQuery".equals(ms.getName()) ? answer(c, scheme, (String) sargs[0]) : null;
                    return answer != null ? answer : invoke(r, ms, sargs);
                });
        });
    }

    private static Object invoke(Object target, Method m, Object[] args) throws Throwable {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static String scheme(String url) {
        return url == null ? null : MODES.keySet().stream().filter(s -> url.regionMatches(true, 0, "jdbc:" + s + ":", 0, s.length() + 6))
                .findFirst().orElse(null);
    }

    /** The answer of the statement, or null when the database answers it. */
    private static ResultSet answer(Connection c, String scheme, String sql) throws SQLException {
        try {
            Matcher m;
            if ("snowflake".equals(scheme)) {
                return (m = SHOW.matcher(sql)).matches() ? show(c, m.group(1).equalsIgnoreCase("views")) : null;
            } else if ((m = DESC.matcher(sql)).matches()) {
                return describe(c, m.group(2), m.group(1) != null, m.group(3));
            } else if ((m = SHOW_PARTITIONS.matcher(sql)).matches()) {
                List<String> wanted = m.group(2) == null ? List.of() : Arrays.asList(spec(m.group(2)).split("/"));
                SimpleResultSet rs = rows("partition");
                partitions(folder(m.group(1))).stream().filter(p -> Arrays.asList(p.split("/")).containsAll(wanted)).forEach(rs::addRow);
                return rs;
            }
            return null;
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    /**
     * desc: the columns, the partition columns last, then again after "# Partition Information".
     * describe formatted adds where the table's (or the partition's) files are and their format.
     */
    private static ResultSet describe(Connection c, String table, boolean formatted, String partition) throws SQLException, IOException {
        Path folder = folder(table);
        List<String> specs = partitions(folder);
        List<String> keys = specs.isEmpty() ? List.of() : Arrays.stream(specs.get(0).split("/")).map(k -> k.substring(0, k.indexOf('=')))
                .collect(Collectors.toList());
        List<String[]> columns = new ArrayList<>();
        String[] name = table.replaceAll("[`\"]", "").split("\\.");
        try (ResultSet rs = c.getMetaData().getColumns(null, null, null, null)) {
            while (rs.next()) {
                if (rs.getString("TABLE_NAME").equalsIgnoreCase(name[name.length - 1])
                        && rs.getString("TABLE_SCHEM").equalsIgnoreCase(name.length > 1 ? name[0] : c.getSchema())) {
                    columns.add(new String[] {rs.getString("COLUMN_NAME"), hiveType(rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"))});
                }
            }
        }
        if (columns.isEmpty()) {
            throw new SQLException("Table not found " + table);
        }
        List<String[]> partitionColumns = keys.stream().flatMap(k -> columns.stream().filter(col -> col[0].equalsIgnoreCase(k)))
                .collect(Collectors.toList());
        columns.removeAll(partitionColumns);
        columns.addAll(partitionColumns);
        // The comment column is always empty here, whereas Hive fills it with each column's
        // comment.
        SimpleResultSet rs = rows("col_name", "data_type", "comment");
        columns.forEach(col -> rs.addRow(col[0], col[1], ""));
        if (!partitionColumns.isEmpty()) {
            rs.addRow("# Partition Information", "", "");
            partitionColumns.forEach(col -> rs.addRow(col[0], col[1], ""));
        }
        if (formatted) {
            Path files = partition == null ? folder : folder.resolve(spec(partition));
            String file;
            try (Stream<Path> walk = Files.walk(files)) {
                file = walk.filter(Files::isRegularFile).map(f -> f.getFileName().toString()).findFirst().orElse("");
            }
            // Hive's describe formatted also reports the database, owner, table type, SerDe
            // library and other details; this stub gives only the location, the input format and
            // one serialization parameter.
            rs.addRow("Location:", "file:" + files.toAbsolutePath(), "");
            rs.addRow("# Storage Information", "", "");
            rs.addRow("InputFormat:", file.endsWith(".orc") ? "org.apache.hadoop.hive.ql.io.orc.OrcInputFormat"
                    : file.endsWith(".parquet") ? "org.apache.hadoop.hive.ql.io.parquet.MapredParquetInputFormat" : "org.apache.hadoop.mapred.TextInputFormat", "");
            rs.addRow("", file.endsWith(".csv") ? "field.delim" : "serialization.format", file.endsWith(".csv") ? "," : "1");
        }
        return rs;
    }

    private static String hiveType(int type, int size, int digits) {
        switch (type) {
            case Types.TINYINT: return "tinyint";
            case Types.SMALLINT: return "smallint";
            case Types.INTEGER: return "int";
            case Types.BIGINT: return "bigint";
            case Types.REAL: return "float";
            case Types.FLOAT:
            case Types.DOUBLE: return "double";
            case Types.DECIMAL:
            case Types.NUMERIC: return "decimal(" + size + "," + digits + ")";
            case Types.BOOLEAN: return "boolean";
            case Types.DATE: return "date";
            case Types.TIMESTAMP: return "timestamp";
            default: return "string";
        }
    }

    private static Path dir() {
        return Path.of(System.getProperty("standin.dir", "external")).toAbsolutePath();
    }

    /** The folder of a table's files: hive2-files/schema/table in standin.dir. */
    private static Path folder(String table) {
        return dir().resolve(Path.of("hive2-files", table.replaceAll("[`\"]", "").toLowerCase(Locale.ROOT).split("\\.")));
    }

    /** The partitions of a table, as key=value/key=value paths of its sub-folders. */
    private static List<String> partitions(Path table) throws IOException {
        List<String> specs = new ArrayList<>();
        if (Files.isDirectory(table)) {
            try (Stream<Path> walk = Files.walk(table)) {
                walk.filter(d -> Files.isDirectory(d) && !d.equals(table)).map(d -> table.relativize(d).toString().replace('\\', '/'))
                        .filter(p -> Arrays.stream(p.split("/")).allMatch(k -> k.indexOf('=') > 0)).sorted().forEach(p -> {
                            // a partition of more keys replaces its parent
                            if (!specs.isEmpty() && p.startsWith(specs.get(specs.size() - 1) + "/")) {
                                specs.remove(specs.size() - 1);
                            }
                            specs.add(p);
                        });
            }
        }
        return specs;
    }

    /** key='value', key2=3 as key=value/key2=3. */
    private static String spec(String list) {
        return Arrays.stream(list.split(",")).map(String::trim).map(kv -> kv.replaceAll("\\s*=\\s*'(.*)'$", "=$1")
                .replace("\\'", "'").replace("\\\\", "\\")).collect(Collectors.joining("/"));
    }

    /** Snowflake's SHOW TABLES and SHOW VIEWS: their name, database and schema columns. */
    private static ResultSet show(Connection c, boolean views) throws SQLException {
        // Snowflake's SHOW TABLES and SHOW VIEWS return many more columns, such as owner, comment,
        // rows and bytes, and a real created_on timestamp; here only these columns appear and
        // created_on is always null.
        SimpleResultSet rs = views ? rows("created_on", "name", "reserved", "database_name", "schema_name")
                : rows("created_on", "name", "database_name", "schema_name", "kind");
        try (ResultSet t = c.getMetaData().getTables(null, null, "%", views ? new String[] {"VIEW"} : new String[] {"TABLE", "BASE TABLE"})) {
            while (t.next()) {
                if (!t.getString("TABLE_SCHEM").matches("(?i)INFORMATION_SCHEMA|PG_CATALOG")) {
                    String cat = t.getString("TABLE_CAT");
                    String schema = t.getString("TABLE_SCHEM");
                    String name = t.getString("TABLE_NAME");
                    rs.addRow(views ? new Object[] {null, name, null, cat, schema} : new Object[] {null, name, cat, schema, "TABLE"});
                }
            }
        }
        return rs;
    }

    private static SimpleResultSet rows(String... columns) {
        SimpleResultSet rs = new SimpleResultSet();
        for (String column : columns) {
            rs.addColumn(column, Types.VARCHAR, 0, 0);
        }
        return rs;
    }

    @Override
    public boolean acceptsURL(String url) {
        return scheme(url) != null;
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
