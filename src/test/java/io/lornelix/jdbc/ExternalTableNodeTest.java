/*
 * Checks a node started through ScriptedNode by splitting its printed output at each ">> " prompt
 * and comparing the parts with results worked out from fixed rows. While the node still runs, the
 * first test also calls its SQL and monitor HTTP routes. The Hive tests share hive(), which
 * prepares their rows and partition folders before starting the node.
 */
package io.lornelix.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.server.ScriptedNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * External tables on a node started as NodeServer.main starts it: created from a table of H2 and of
 * the Redshift stand-in (PostgreSQL, when the run started it), queried by delegation, loaded into a
 * table by LOAD from JDBC, with a window function, and listed by the monitor's external routes; a
 * table of the Hive stand-in, external or synchronized by partition from its files.
 */
class ExternalTableNodeTest {

    private static final String HIVE = "jdbc:hive2://hive.example:10000/default";
    /**
     * Six rows used for both the H2 and the PostgreSQL table, so both external tables answer
     * alike; with amount > 10 they group to Lyon 30+40=70, Paris 20, the NULL city 12 and Nice 11,
     * and all six add up to 118.
     */
    private static final String ROWS = "('Paris', 5), ('Paris', 20), ('Lyon', 30), ('Lyon', 40), ('Nice', 11), (NULL, 12)";

    @Test
    void externalTablesAreCreatedQueriedLoadedAndListed(@TempDir Path tmp) throws Exception {
        // A file database under tmp, not a mem one, so the node's JVM can open it once this
        // connection is closed; user and password ride in the URL because only the URL text
        // reaches the node.
        String h2 = "jdbc:h2:" + tmp.resolve("sales") + ";USER=sa;PASSWORD=sa";
        try (Connection c = DriverManager.getConnection(h2); Statement s = c.createStatement()) {
            s.execute("CREATE SCHEMA SALES");
            s.execute("CREATE TABLE SALES.ORDERS (CITY VARCHAR(20), AMOUNT BIGINT)");
            s.execute("INSERT INTO SALES.ORDERS VALUES " + ROWS);
        }
        String select = "SELECT nvl(city, 'none') AS c, sum(amount) AS total FROM ext.%s WHERE amount > 10 GROUP BY nvl(city, 'none') ORDER BY total DESC";
        List<String> script = new ArrayList<>(List.of("CREATE SCHEMA ext",
                "CREATE EXTERNAL TABLE ext.orders FROM SALES.ORDERS IN '" + h2 + "'",
                "!" + String.format(select, "orders"),
                "CREATE TABLE ext.copy (city STRING, amount BIGINT, INDEX(city, SUM(amount)))",
                "LOAD DATA INPATH '" + h2 + "' INTO TABLE ext.copy QUERY 'SELECT CITY, AMOUNT FROM SALES.ORDERS WHERE AMOUNT > 10'",
                "COMMIT ext.copy",
                "!SELECT city, sum(amount) AS total FROM ext.copy WHERE city IS NOT NULL GROUP BY city ORDER BY total DESC"));
        String answers = "Lyon\t70\nParis\t20\nnone\t12\nNice\t11\n-- end";
        // The PostgreSQL part runs only when something listens on 5432; otherwise ext.rs is never
        // made and SHOW TABLES below expects two tables instead of three.
        if (ScriptedNode.listens(5432)) {
            try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/redshift", "lornelix", "lornelix");
                 Statement s = c.createStatement()) {
                s.execute("DROP SCHEMA IF EXISTS ext_sales CASCADE");
                s.execute("CREATE SCHEMA ext_sales");
                s.execute("CREATE TABLE ext_sales.orders (city VARCHAR(20), amount BIGINT)");
                s.execute("INSERT INTO ext_sales.orders VALUES " + ROWS);
            }
            // a Redshift URL: its converter writes the SQL, the stand-in driver opens PostgreSQL
            script.add("CREATE EXTERNAL TABLE ext.rs FROM ext_sales.orders IN 'jdbc:redshift://rs.example:5439/dev?user=lornelix&password=lornelix'");
            script.add("!" + String.format(select, "rs"));
        }
        // Keeps Paris 5, Paris 20, Nice 11 and the NULL city 12; ranked by descending amount
        // within each city this gives Paris 20 rank 1, Paris 5 rank 2, and rank 1 for the two
        // single rows.
        script.add("!SELECT city, amount, RANK() OVER (PARTITION BY city ORDER BY amount DESC) FROM ext.orders WHERE amount < 30");
        // a division over aggregates is not grouped by
        script.add("!SELECT sum(amount) / 2 AS h FROM ext.orders");
        try (ScriptedNode node = new ScriptedNode(tmp.resolve("node"))) {
            String out = node.start(script.toArray(new String[0]));
            // Each answer follows a ">> " prompt, so the window and division answers are the last
            // two parts whatever the script length.
            String[] parts = out.split(">> ");
            // a window function, computed by the database of the external table
            assertEquals("-- end;Nice\t11\t1;Paris\t20\t1;Paris\t5\t2;null\t12\t1",
                    parts[parts.length - 2].lines().skip(1).sorted().collect(Collectors.joining(";")), out);
            assertTrue(parts[parts.length - 1].trim().endsWith("\n59.0\n-- end"), out);
            assertEquals(String.format(select, "orders") + "\n" + answers, parts[3].trim(), out);
            // The LOAD reports one file and five rows, the amounts 20, 30, 40, 11 and 12 that its
            // query keeps.
            assertTrue(parts[5].contains("1 FILES\t5\t0"), out);
            // The first line, the echoed statement, is dropped; city IS NOT NULL removes the 12
            // that the external query showed as 'none'.
            assertEquals("Lyon\t70\nParis\t20\nNice\t11\n-- end", parts[7].substring(parts[7].indexOf('\n') + 1).trim(), out);
            if (parts.length > 9) {
                assertEquals(answers, parts[9].substring(parts[9].indexOf('\n') + 1).trim(), out);
            }
            assertEquals("tab_name\ncopy\norders\n" + (parts.length > 9 ? "rs\n" : "") + "-- end (" + (parts.length > 9 ? 3 : 2) + " rows)\n",
                    node.sql("SHOW TABLES IN ext"));

            // the monitor lists the tables of the database its URL names, and reports errors
            String show = post(node, "/api/external/show",
                    "{\"host\":\"" + tmp + "\",\"source\":\"h2\",\"database\":\"sales\",\"user\":\"sa\",\"password\":\"sa\"}");
            // host and database name the same H2 file as h2 (tmp/sales), so the listing holds its
            // one table SALES.ORDERS.
            assertEquals("{\"has_database\":false,\"tables\":[{\"schema\":\"SALES\",\"table\":\"ORDERS\",\"is_view\":false}]}", show);
            assertTrue(post(node, "/api/external/show", "{\"host\":\"h\",\"source\":\"nosuchdb\"}").startsWith("{\"error\":"));
            // a table given with its database and no schema goes to the default schema
            String url = post(node, "/api/external/url", "{\"host\":\"" + tmp + "\",\"source\":\"h2\",\"database\":\"sales\",\"user\":\"sa\","
                    + "\"password\":\"sa\",\"tables\":[{\"database\":\"sales\",\"table\":\"ORDERS\"}]}");
            assertTrue(url.contains("\"schema\":\"default\",") && url.endsWith("\"schemas\":[]}"), url);
            // SQL Server's own driver is not here: the stand-in takes its URLs at once
            String dbs = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + node.webPort
                    + "/api/external/dbs")).build(), HttpResponse.BodyHandlers.ofString()).body();
            assertTrue(dbs.contains("{\"name\":\"sqlserver\",\"enable\":false,"), dbs);
        }
    }

    /**
     * DESCRIBE must list yr first though WH.EVENTS declares it last; grouping by yr gives 2020 = 5
     * + 30 = 35 and 2021 = 11.
     */
    @Test
    void anExternalHiveTableTakesItsColumnsFromHive(@TempDir Path tmp) throws Exception {
        try (ScriptedNode node = hive(tmp)) {
            String out = node.start("CREATE SCHEMA h", "CREATE EXTERNAL TABLE h.ev FROM WH.EVENTS IN '" + HIVE + "'", "DESCRIBE h.ev",
                    "!SELECT yr, sum(amount) AS total FROM h.ev GROUP BY yr ORDER BY yr");
            // the partition column first
            assertTrue(out.contains("yr\tint\t\t\ncity\tstring\t\t\namount\tbigint\t\t\n-- end"), out);
            assertTrue(out.endsWith("\n2020\t35\n2021\t11\n-- end"), out);
        }
    }

    /**
     * Only partition yr='2020' is synchronized, so its one file brings two rows and Nice of 2021
     * stays out; yr reads 2020 though the CSV holds only city and amount.
     */
    @Test
    void aPartitionIsSynchronizedFromTheFilesOfHive(@TempDir Path tmp) throws Exception {
        try (ScriptedNode node = hive(tmp)) {
            String out = node.start("CREATE SCHEMA h", "CREATE TABLE h.ev (yr INT, city STRING, amount BIGINT)",
                    "ALTER TABLE h.ev SET SYNCHRONIZE FROM WH.EVENTS IN '" + HIVE + "'", "SYNCHRONIZE h.ev PARTITION (yr='2020')",
                    "!SELECT yr, city, amount FROM h.ev ORDER BY amount");
            assertTrue(out.contains("\n1 FILES\t2\t0\t\n-- end"), out);
            assertTrue(out.endsWith("\n2020\tParis\t5\n2020\tLyon\t30\n-- end"), out);
        }
    }

    /** A node whose Hive stand-in holds WH.EVENTS: its rows in H2, its files by partition yr=... */
    private static ScriptedNode hive(Path tmp) throws Exception {
        Path dir = tmp.resolve("standin");
        try (Connection c = DriverManager.getConnection("jdbc:h2:" + dir.resolve("hive2") + ";MODE=MySQL"); Statement s = c.createStatement()) {
            s.execute("CREATE SCHEMA WH");
            s.execute("CREATE TABLE WH.EVENTS (CITY VARCHAR(20), AMOUNT BIGINT, YR INT)");
            s.execute("INSERT INTO WH.EVENTS VALUES ('Paris', 5, 2020), ('Lyon', 30, 2020), ('Nice', 11, 2021)");
        }
        // One folder per yr value under hive2-files/wh/events, each file holding city and amount
        // only, so the yr value lives in the folder name.
        Files.writeString(Files.createDirectories(dir.resolve("hive2-files/wh/events/yr=2020")).resolve("0.csv"), "Paris,5\nLyon,30\n");
        Files.writeString(Files.createDirectories(dir.resolve("hive2-files/wh/events/yr=2021")).resolve("0.csv"), "Nice,11\n");
        ScriptedNode node = new ScriptedNode(tmp.resolve("node"));
        // The node runs in its own JVM, so the folder reaches it as a system property; the node is
        // returned unstarted and the caller starts and closes it.
        node.jvmArgs.add("-Dstandin.dir=" + dir);
        return node;
    }

    private static String post(ScriptedNode node, String route, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + node.webPort + route))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }
}
