/*
 * Runs Delegate directly in the test JVM: fill creates SALES.ORDERS with six rows behind a URL,
 * ExternalTables binds ext.orders to it, and run collects the rows a delegated statement returns.
 * Every URL of the parameterized test must give the same three grouped rows; PostgreSQL URLs are
 * skipped when nothing listens on 5432.
 */
package io.lornelix.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import io.lornelix.Delegate;
import io.lornelix.VTable;
import io.lornelix.jdbc.external.ExternalShowTable;
import io.lornelix.server.ScriptedNode;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.tree.SQL;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Statements on external tables run on their database and their rows come back: on H2 itself, and
 * on the databases that H2 or PostgreSQL stand in for (the stand-in driver, its H2 files in a
 * temporary folder).
 */
class JDBCDelegationTest {

    @TempDir
    static Path warehouse;

    @BeforeAll
    static void standIn() {
        // Set before any connection opens, so each URL served through H2 keeps its H2 files in the
        // shared temporary warehouse.
        System.setProperty("standin.dir", warehouse.toString());
    }

    /**
     * jdbc:redshift URLs are treated like PostgreSQL ones here, for quoting and for the 5432
     * check.
     */
    private static boolean onPostgres(String url) {
        return Drivers.find(url) == Drivers.POSTGRESQL || Drivers.find(url) == Drivers.REDSHIFT;
    }

    private static void fill(String url) throws Exception {
        // PostgreSQL folds unquoted names to lower case, H2 to upper case.
        String q = onPostgres(url) ? "\"" : "";
        String table = q + "SALES" + q + "." + q + "ORDERS" + q;
        try (Connection c = JDBCConnectionPools.getInstance().getOrCreate(url); Statement s = c.createStatement()) {
            // Dropped first so a rerun, or a mem database kept alive by DB_CLOSE_DELAY=-1, starts
            // again from the six rows.
            s.execute("DROP SCHEMA IF EXISTS " + q + "SALES" + q + " CASCADE");
            s.execute("CREATE SCHEMA " + q + "SALES" + q);
            s.execute("CREATE TABLE " + table + " (" + q + "CITY" + q + " VARCHAR(20), " + q + "AMOUNT" + q + " BIGINT)");
            s.execute("INSERT INTO " + table + " VALUES ('Paris', 5), ('Paris', 20), ('Lyon', 30), ('Lyon', 40), ('Nice', 11), (NULL, 12)");
        }
    }

    private static List<String> run(SQL sql, Delegate delegate) {
        List<String> rows = new ArrayList<>();
        // Each row becomes its values joined by '|', e.g. Lyon|70; String.valueOf prints a null
        // value as "null".
        delegate.execute(line -> rows.add(Arrays.stream(line).map(String::valueOf).collect(Collectors.joining("|"))), new QueryInfo());
        return rows;
    }

    /**
     * LIMIT 3 cuts Nice 11 after Lyon 70, Paris 20 and 'none' 12; the remote name is quoted so it
     * stays upper case on every database.
     */
    @ParameterizedTest
    @ValueSource(strings = {"jdbc:h2:mem:e2e;DB_CLOSE_DELAY=-1", "jdbc:oracle:thin:@//h:1521/db", "jdbc:sqlserver://h;databaseName=db",
        "jdbc:hive2://h/db", "jdbc:snowflake://h/?db=db", "jdbc:vdb://h/db",
        "jdbc:postgresql://localhost:5432/redshift?user=lornelix&password=lornelix", "jdbc:redshift://h:5439/dev?user=lornelix&password=lornelix"})
    void aSelectOnAnExternalTableBringsItsRowsBack(String url) throws Exception {
        // PostgreSQL (database redshift, user lornelix) is there when the run started it.
        assumeTrue(!onPostgres(url) || ScriptedNode.listens(5432));
        fill(url);
        ExternalTables.orders(warehouse, url, "\"SALES\".\"ORDERS\"");
        SQL sql = ExternalTables.parse("SELECT nvl(city, 'none') AS c, sum(amount) AS total FROM ext.orders"
                + " WHERE amount > 10 GROUP BY nvl(city, 'none') ORDER BY total DESC LIMIT 3");
        // Errors of parsing and delegation are held in getError, not thrown, so both are checked.
        assertNull(sql.getError());
        Delegate delegate = new Delegate(sql);
        List<String> rows = run(sql, delegate);
        assertNull(delegate.getError());
        assertEquals(List.of("Lyon|70", "Paris|20", "none|12"), rows);
    }

    @Test
    void countsTablesAndErrorsComeFromTheDatabase() throws Exception {
        String url = "jdbc:h2:mem:count;DB_CLOSE_DELAY=-1";
        fill(url);
        VTable orders = ExternalTables.orders(warehouse, url, "\"SALES\".\"ORDERS\"");
        // All six rows, the NULL city included.
        assertEquals(6, new Delegate(orders).countLines("admin"));

        Delegate listing = new Delegate();
        List<ExternalShowTable> tables = listing.showTables(url, "h2", "SALES", "admin");
        assertFalse(listing.hasError());
        assertEquals(List.of(new ExternalShowTable(null, "SALES", "ORDERS")), tables);

        // Rebinding ext.orders to a table that does not exist: the failure is kept in getError and
        // its message names the table.
        ExternalTables.orders(warehouse, url, "\"SALES\".\"MISSING\"");
        SQL sql = ExternalTables.parse("SELECT city FROM ext.orders");
        Delegate delegate = new Delegate(sql);
        run(sql, delegate);
        assertTrue(delegate.getError().contains("MISSING"), delegate.getError());
    }
}
