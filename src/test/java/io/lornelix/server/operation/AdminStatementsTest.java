/*
 * Starts one real node process before all tests, with its own configuration and warehouse in a
 * temporary folder, and an H2 file database the node can reach as the source of external tables.
 * Each test sends SQL lines to the node's Hive port through sql and compares the tab-separated
 * answers. Some tests also read the warehouse JSON files, the exported folders or the web
 * monitor's HTTP API. Since every test shares the one node and warehouse, each works in a schema
 * of its own. start must succeed for any test to run, and stop kills the process at the end.
 */
package io.lornelix.server.operation;

import static io.lornelix.server.ScriptedNode.exported;
import static io.lornelix.server.ScriptedNode.resource;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.admin.HiveAuthProvider;
import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.conf.WarehouseConfiguration;
import io.lornelix.server.Cluster;
import io.lornelix.server.NodeServer;
import io.lornelix.server.ScriptedNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.CookieManager;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.json.Json;
import javax.json.JsonArray;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The statements other than data changes and SELECT, typed to the SQL front end of a one-node
 * cluster started as NodeServer.main starts it, with authentication on; an H2 database stands for
 * the source of the external tables.
 */
class AdminStatementsTest {

    /**
     * Fixed ports for the node, its web monitor and its Hive SQL front end, written into the
     * node's configuration in start.
     */
    private static final int NODE_PORT = 22050;
    private static final int WEB_PORT = 22060;
    private static final int HIVE_PORT = 22070;
    /**
     * The login line sent before the statements: the user name and the password, separated by a
     * space.
     */
    private static final String ADMIN = "admin pw";

    /**
     * Static, so one folder serves the whole class: the warehouse, the H2 files, the configuration
     * and the export folders all live under it.
     */
    @TempDir
    static Path tmp;
    private static Process node;
    private static Connection source;
    private static String url;

    @BeforeAll
    static void start() throws Exception {
        // The warehouse is set and initialised in this JVM first. The users below are created
        // against it before the node process is started in the same run folder, and the tests
        // later log in as bob.
        Path run = Files.createDirectories(tmp.resolve("run"));
        ConfBaseOptions.WAREHOUSE.setOverride(run.resolve("warehouse").toString());
        WarehouseConfiguration.getInstance().init();
        Cluster.getInstance().getHost().setPrimaryMaster(true);
        HiveAuthProvider.createUser(new HiveAuthProvider.User("admin", "pw", false));
        HiveAuthProvider.createUser(new HiveAuthProvider.User("bob", "pw", false));

        // AUTO_SERVER=TRUE lets the node's process open the same H2 file database while this test
        // holds a connection, and AUTO_SERVER_PORT fixes the port that mode uses.
        url = "jdbc:h2:" + tmp.resolve("source") + ";AUTO_SERVER=TRUE;AUTO_SERVER_PORT=22080";
        source = DriverManager.getConnection(url, "sa", "");
        try (Statement st = source.createStatement()) {
            st.execute("CREATE TABLE SALES (YR INT, CITY VARCHAR(20), AMOUNT BIGINT)");
            st.execute("INSERT INTO SALES VALUES (2020, 'paris', 10), (2020, 'rome', 20), (2021, 'paris', 30)");
            // The stream table repeats the SALES columns plus METADATA$ACTION and
            // METADATA$ISUPDATE, which the synchronisation tests fill with INSERT or DELETE rows.
            st.execute("CREATE TABLE SALES_STREAM (YR INT, CITY VARCHAR(20), AMOUNT BIGINT, \"METADATA$ACTION\" VARCHAR(10), \"METADATA$ISUPDATE\" BOOLEAN)");
            // PAUSE calls Thread.sleep, which returns nothing, so PAUSE(3000) IS NULL holds. The
            // SLOW view therefore returns every SALES row after a 3-second sleep per row checked,
            // and the kill test relies on that delay.
            st.execute("CREATE ALIAS PAUSE FOR \"java.lang.Thread.sleep\"");
            st.execute("CREATE VIEW SLOW AS SELECT * FROM SALES WHERE PAUSE(3000) IS NULL");
        }
        // The user is added only after the local connection is made, so the URL handed to the node
        // carries the H2 user with its empty password.
        url += ";USER=sa";

        Path conf = Files.createDirectories(tmp.resolve("conf"));
        // The node's configuration is the test resource plus the fixed ports, with admin as the
        // administrator user.
        Files.writeString(conf.resolve("lornelix.conf"), resource("lornelix.conf")
                + "\nnode.port=" + NODE_PORT + "\nwebui.port=" + WEB_PORT + "\nsecurity.admin.users=admin\n");
        // The Hive port in the resource is replaced by HIVE_PORT, and CUSTOM authentication is
        // added, so sessions start with a login line.
        Files.writeString(conf.resolve("hive-site.xml"), resource("hive-site.xml")
                .replace("<value>10000</value>", "<value>" + HIVE_PORT + "</value>")
                .replace("</configuration>", "<property><name>hive.server2.authentication</name><value>CUSTOM</value></property></configuration>"));
        // The node attaches to itself, so it is the whole cluster.
        node = node(run, conf, "--host", "localhost", "--attach", "localhost");
        String answer = "";
        // Polls SHOW MASTERS every half second for up to 90 seconds until the node lists itself. A
        // failed call keeps its exception text as the answer, so the assertion message shows why
        // the node did not come up.
        for (long end = System.currentTimeMillis() + 90_000; !answer.contains("localhost:" + NODE_PORT); ) {
            assertTrue(node.isAlive() && System.currentTimeMillis() < end, "node did not serve: " + answer);
            Thread.sleep(500);
            try {
                answer = sql(ADMIN, "SHOW MASTERS").get(0);
            } catch (Exception e) {
                answer = e.toString();
            }
        }
    }

    @AfterAll
    static void stop() throws Exception {
        if (node != null) {
            node.destroyForcibly().waitFor(30, TimeUnit.SECONDS);
        }
        if (source != null) {
            source.close();
        }
    }

    @Test
    void showDescribeSetAndTheStatementsOfTheCluster() throws Exception {
        List<String> a = sql(ADMIN, "CREATE SCHEMA shop", "USE shop", "CREATE TABLE sales (city STRING, amount BIGINT)",
                "DESCRIBE sales", "SHOW TABLES IN shop", "SHOW CREATE TABLE sales", "SHOW INDEXES IN sales",
                "SHOW TABLECOUNT shop.sales", "SHOW MEMORY IN shop.sales", "SHOW DICTIONARIES IN shop.sales", "SHOW MASTERS",
                "SET error.max=7", "SHOW CONFIG LIKE 'error.m%'", "SET nosuch.option=1",
                "CHECK TABLE shop.sales", "APPLY TOPOLOGY shop.sales", "PAUSE 10", "WAITINIT 1000",
                "CREATE DIMENSION TABLE dims (k INT, label STRING)", "SHOW CREATE TABLE dims");
        assertEquals("name\ttype\tsource\tcomment\ncity\tstring\t\t\namount\tbigint\t\t\n-- end (2 rows)", a.get(3));
        assertEquals("tab_name\nsales\n-- end (1 row)", a.get(4));
        assertTrue(a.get(5).contains("\nCREATE TABLE IF NOT EXISTS shop.sales\n"), a.get(5));
        // The table was created without an INDEX clause, yet SHOW INDEXES lists a default_index
        // keyed on city.
        assertTrue(a.get(6).contains("\ndefault_index\tKEY\tcity\n"), a.get(6));
        assertTrue(a.get(7).contains("\nshop\tsales\t0\tLIMITED\t"), a.get(7));
        assertTrue(a.get(8).contains("\nlocalhost:" + NODE_PORT + "\tshop\tsales\tLIMITED\tdefault_index\t0\t"), a.get(8));
        assertTrue(a.get(9).contains("\nlocalhost:" + NODE_PORT + "\tshop\tsales\tcity\t0\t"), a.get(9));
        assertEquals("host\tmonitor_port\nlocalhost:" + NODE_PORT + "\t" + WEB_PORT + "\n-- end (1 row)", a.get(10));
        assertEquals("key\tvalue\nerror.max\t7\n-- end (1 row)", a.get(12));
        // An unknown option comes back as an ERROR answer, and the session goes on to the next
        // statement.
        assertTrue(a.get(13).startsWith("ERROR: ") && a.get(13).contains("Unknown option 'nosuch.option'"), a.get(13));
        assertEquals("node\tschema\ttable\tindex\tmessage\n-- end (0 rows)", a.get(14));
        assertEquals("result\n-- end (0 rows)", a.get(15));
        assertEquals("ready\ntrue\n-- end (1 row)", a.get(17));
        // the index of a dimension table that holds all its fields is not written, nor its comma
        assertTrue(a.get(19).contains("\nlabel STRING\n);"), a.get(19));
    }

    @Test
    void exportsInEachFormatImportBackAndUnload() throws Exception {
        // Three CSV rows, loaded and committed so the export has something to write.
        Path csv = Files.writeString(tmp.resolve("sales.csv"), "paris,10\nrome,20\noslo,30\n");
        sql(ADMIN, "CREATE SCHEMA io", "CREATE TABLE io.sales (city STRING, amount BIGINT, INDEX i (city))",
                "LOAD DATA INPATH '" + csv + "' INTO TABLE io.sales FORMAT CSV", "COMMIT io.sales");
        // For each format: export io.sales, create an empty table with the same columns and index,
        // import the export into it, then count it.
        for (String format : List.of("CSV", "TEXT", "PARQUET")) {
            Path dir = tmp.resolve("export-" + format);
            String table = "io.f_" + format.toLowerCase();
            List<String> a = sql(ADMIN, "EXPORT TABLE io.sales TO '" + dir + "' FORMAT " + format,
                    "CREATE TABLE " + table + " (city STRING, amount BIGINT, INDEX i (city))",
                    "IMPORT INTO " + table + " FROM '" + dir + "' FORMAT " + format, "SHOW TABLECOUNT " + table);
            // The export answers with the table name and its 3 rows.
            assertEquals("table\trows\nio.sales\t3\n-- end (1 row)", a.get(0), format);
            // The import line shows 3 inserted and 0 errors, in the same inserts and errors
            // columns as the synchronize answers below.
            assertTrue(a.get(2).contains("\t3\t0\t"), a.get(2));
            assertTrue(a.get(3).contains("\nio\tf_" + format.toLowerCase() + "\t3\t"), a.get(3));
        }
        // the lines of the index, with the values it stores
        assertEquals(List.of("oslo\t30", "paris\t10", "rome\t20"), exported(tmp.resolve("export-TEXT")));
        // the rows of the whole cluster, counted at the commit
        assertTrue(Files.readString(tmp.resolve("run/warehouse/io/sales/_vtable.json")).contains("\"rows\":3"));

        // EXPORT SCHEMA lists 4 tables: io.sales and the three f_ copies made in the loop.
        List<String> a = sql(ADMIN, "EXPORT SCHEMA io TO '" + tmp.resolve("export-io") + "'", "UNLOAD TABLE io.sales",
                "SHOW MEMORY IN io.sales");
        assertTrue(a.get(0).contains("\nio.sales\t3\n") && a.get(0).endsWith("\n-- end (4 rows)"), a.get(0));
        // UNLOAD reports memory freed for io.sales, and SHOW MEMORY then shows false in two of the
        // unloaded table's columns.
        assertTrue(a.get(1).matches("result\nio\\.sales: .* freed\n-- end \\(1 row\\)"), a.get(1));
        assertTrue(a.get(2).contains("\tfalse\tfalse\n"), a.get(2));
    }

    @Test
    void aNullStringExportedToCsvImportsBackAsNull(@TempDir Path dir) throws Exception {
        // Runs on a ScriptedNode of its own in the test's folder, not on the shared node. The
        // check is on the end of the text that start returns.
        try (ScriptedNode other = new ScriptedNode(dir)) {
            // Row 2 holds NULL and row 3 an empty string. After the CSV round trip COUNT(city)
            // must be 2 and COUNT(*) 3, so NULL comes back as NULL while the empty string stays a
            // value.
            String answer = other.start("CREATE TABLE s (id INT, city STRING)", "INSERT INTO s VALUES (1, 'paris'), (2, NULL), (3, '')",
                    "COMMIT s", "EXPORT TABLE s TO '" + dir.resolve("csv") + "' FORMAT CSV", "CREATE TABLE b (id INT, city STRING)",
                    "IMPORT INTO b FROM '" + dir.resolve("csv") + "' FORMAT CSV", "!SELECT COUNT(city), COUNT(*) FROM b");
            assertTrue(answer.endsWith("\n2\t3\n-- end"), answer);
        }
    }

    @Test
    void importFromAFolderThatDoesNotExistAnswersAnError() throws Exception {
        Path missing = tmp.resolve("no-export");
        List<String> a = sql(ADMIN, "CREATE SCHEMA imp", "CREATE TABLE imp.t (city STRING)", "IMPORT INTO imp.t FROM '" + missing + "' FORMAT CSV");
        // The error text is compared in full, wording included, so it must change together with
        // the message the node produces.
        assertEquals("ERROR: File " + missing + " doesn't exists. Can't load from this file or folder", a.get(2));
    }

    @Test
    void grantsAndRevokesDecideForAUserWhoIsNotAdmin() throws Exception {
        // bob exists from start but is not an admin; carl is created here by the admin over SQL.
        sql(ADMIN, "CREATE SCHEMA priv", "CREATE TABLE priv.t (city STRING)", "CREATE USER carl IDENTIFIED BY pw2");
        String refused = "ERROR: User bob is not allowed to execute DESCRIBE";
        // Without a grant, bob is refused DESCRIBE and cannot create users.
        assertTrue(sql("bob pw", "DESCRIBE priv.t").get(0).startsWith(refused));
        assertTrue(sql("bob pw", "CREATE USER dan IDENTIFIED BY x").get(0).contains("user is not in admin role"));

        // A table-level SELECT grant is enough for DESCRIBE, and revoking it brings the refusal
        // back.
        sql(ADMIN, "GRANT SELECT ON TABLE priv.t TO USER bob");
        assertEquals("name\ttype\tsource\tcomment\ncity\tstring\t\t\n-- end (1 row)", sql("bob pw", "DESCRIBE priv.t").get(0));
        sql(ADMIN, "REVOKE SELECT ON TABLE priv.t FROM USER bob");
        assertTrue(sql("bob pw", "DESCRIBE priv.t").get(0).startsWith(refused));

        // A new user with no grants logs in and sees no schema; once dropped, its login is
        // refused.
        assertEquals("name\n-- end (0 rows)", sql("carl pw2", "SHOW SCHEMAS").get(0));
        assertEquals("result\n-- end (0 rows)", sql(ADMIN, "DROP USER carl").get(0));
        assertTrue(sql("carl pw2", "SHOW SCHEMAS").get(0).startsWith("ERROR: login refused"));
        // IF EXISTS turns dropping a missing user into a success, while the plain form names the
        // missing user in its error.
        assertFalse(sql(ADMIN, "DROP USER IF EXISTS carl").get(0).startsWith("ERROR"));
        assertTrue(sql(ADMIN, "DROP USER carl").get(0).contains("User carl does not exist"));
    }

    @Test
    void showGrantOfAUserListsItsOwnAndDropUserTakesItsPrivileges() throws Exception {
        // Index 5 is SHOW GRANT USER erin ON SCHEMA g, taken before fred is dropped. Index 9 is
        // SHOW GRANT ON SCHEMA g for all users, taken after.
        List<String> a = sql(ADMIN, "CREATE SCHEMA g", "CREATE USER erin IDENTIFIED BY x", "CREATE USER fred IDENTIFIED BY y",
                "GRANT SELECT ON SCHEMA g TO USER erin", "GRANT INSERT ON SCHEMA g TO USER fred", "SHOW GRANT USER erin ON SCHEMA g",
                "CREATE TABLE g.t (city STRING)", "GRANT SELECT ON TABLE g.t TO USER fred",
                "DROP USER fred", "SHOW GRANT ON SCHEMA g", "SHOW GRANT ON TABLE g.t");
        assertEquals("principal_name\tprincipal_type\tprivilege\nerin\tUSER\tSELECT\n-- end (1 row)", a.get(5));
        // Equal answers mean fred's INSERT grant on the schema went with him, leaving only erin's.
        assertEquals(a.get(5), a.get(9));
        assertFalse(a.get(10).contains("fred"), a.get(10));
        // The grants are gone from the warehouse's schema and table files too, not only from the
        // answers.
        assertFalse(Files.readString(tmp.resolve("run/warehouse/g/_schema.json")).contains("fred"));
        assertFalse(Files.readString(tmp.resolve("run/warehouse/g/t/_vtable.json")).contains("fred"));
    }

    @Test
    void synchronizesAPartitionAndAStreamFromTheSource() throws Exception {
        // Both external tables read SALES while it holds its three rows (2020 paris, 2020 rome,
        // 2021 paris). The second also names SALES_STREAM as its stream.
        sql(ADMIN, "CREATE SCHEMA ext", "CREATE EXTERNAL TABLE ext.sales FROM SALES IN '" + url + "'",
                "ALTER TABLE ext.sales ADD INDEX i (yr, city, amount)",
                "CREATE EXTERNAL TABLE ext.streamed FROM SALES IN '" + url + "' (PROPERTIES synchronize.stream = SALES_STREAM)",
                "ALTER TABLE ext.streamed ADD INDEX i (yr, city, amount)");
        // Two rows are added to SALES after the tables were loaded, one in 2020 and one in 2021,
        // plus one INSERT row in the stream table.
        try (Statement st = source.createStatement()) {
            st.execute("INSERT INTO SALES VALUES (2020, 'oslo', 5), (2021, 'lima', 6)");
            st.execute("INSERT INTO SALES_STREAM VALUES (2022, 'nyc', 7, 'INSERT', FALSE)");
        }
        List<String> a = sql(ADMIN, "SYNCHRONIZE ext.sales PARTITION (yr='2020')", "SHOW TABLECOUNT ext.sales",
                "SYNCHRONIZE ext.streamed", "SHOW TABLECOUNT ext.streamed",
                "EXPORT TABLE ext.streamed TO '" + tmp.resolve("export-streamed") + "' FORMAT TEXT");
        // the partition is read again, the other rows stay as they were
        assertEquals("path\tinserts\terrors\tmessage\n1 FILES\t3\t0\t\n-- end (1 row)", a.get(0));
        // Worked count: re-reading yr 2020 inserts paris, rome and oslo (3). The 2021 partition
        // keeps only paris, because lima sits in a partition that was not read again: 3 + 1 = 4.
        assertTrue(a.get(1).contains("\next\tsales\t4\t"), a.get(1));
        // the row that the stream inserts is counted
        assertEquals("path\tinserts\terrors\tmessage\n1 FILES\t1\t0\t\n-- end (1 row)", a.get(2));
        // The streamed table gets only the stream's nyc row on top of its three rows, giving 4;
        // oslo and lima from SALES are not added.
        assertTrue(a.get(3).contains("\next\tstreamed\t4\t"), a.get(3));
        assertTrue(exported(tmp.resolve("export-streamed")).contains("2022\tnyc\t7"));
    }

    @Test
    void aStreamThatDeletesFromTheNullPartitionLoadsThatPartitionAgain() throws Exception {
        try (Statement st = source.createStatement()) {
            st.execute("CREATE TABLE VISITS (YR INT, CITY VARCHAR(20))");
            st.execute("CREATE TABLE VISITS_STREAM (YR INT, CITY VARCHAR(20), \"METADATA$ACTION\" VARCHAR(10), \"METADATA$ISUPDATE\" BOOLEAN)");
            st.execute("INSERT INTO VISITS VALUES (2020, 'paris'), (NULL, 'oslo'), (NULL, 'lima')");
        }
        // Partitioned by yr, so paris goes to 2020, and oslo and lima go to the NULL partition.
        sql(ADMIN, "CREATE SCHEMA n", "CREATE EXTERNAL TABLE n.visits FROM VISITS IN '" + url + "' (PARTITIONED BY yr, PROPERTIES synchronize.stream = VISITS_STREAM)",
                "ALTER TABLE n.visits ADD INDEX i (yr, city)");
        try (Statement st = source.createStatement()) {
            st.execute("DELETE FROM VISITS WHERE CITY = 'oslo'");
            st.execute("INSERT INTO VISITS_STREAM VALUES (NULL, 'oslo', 'DELETE', FALSE)");
        }
        // the rows of the NULL partition are removed, then lima is read again
        String count = sql(ADMIN, "SYNCHRONIZE n.visits", "SHOW TABLECOUNT n.visits").get(1);
        // Three rows minus the deleted oslo leave 2.
        assertTrue(count.contains("\nn\tvisits\t2\t"), count);
        // \N names the NULL partition
        try (Statement st = source.createStatement()) {
            st.execute("INSERT INTO VISITS VALUES (NULL, 'rome')");
        }
        List<String> a = sql(ADMIN, "SYNCHRONIZE n.visits PARTITION (yr='\\N')", "SHOW TABLECOUNT n.visits");
        // Re-reading the NULL partition inserts lima and rome (2), so the table holds paris plus
        // those two: 3 rows.
        assertEquals("path\tinserts\terrors\tmessage\n1 FILES\t2\t0\t\n-- end (1 row)", a.get(0));
        assertTrue(a.get(1).contains("\nn\tvisits\t3\t"), a.get(1));
    }

    @Test
    void aRunningLoadIsKilledFromTheMonitor() throws Exception {
        // The target table has the columns of SALES, which the slow view returns.
        sql(ADMIN, "CREATE SCHEMA k", "CREATE TABLE k.slow (yr INT, city STRING, amount BIGINT)");
        Thread.sleep(1000);
        // the queries running or ended since the load began
        long from = System.currentTimeMillis();
        // The load runs on another thread because sql blocks until the load answers, and meanwhile
        // the test must find the load and kill it.
        CompletableFuture<List<String>> load = CompletableFuture.supplyAsync(() -> {
            try {
                // QUERY takes its rows from the SLOW view, whose per-row sleep keeps the load
                // running long enough to be seen and killed.
                return sql(ADMIN, "LOAD DATA INPATH '" + url + "' INTO TABLE k.slow QUERY 'SELECT * FROM SLOW'");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The cookie manager keeps the session cookie from the login, so the later GET and POST
        // requests are made as admin.
        HttpClient web = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        assertEquals("{\"user\":\"admin\"}", web("POST", web, "/login?user=admin&password=pw"));
        int id = -1;
        // Polls every 200 ms for up to 30 seconds. The range from the start time to ten minutes
        // later covers the load, and the LOAD entry among the running queries gives its id.
        for (long end = System.currentTimeMillis() + 30_000; id < 0 && System.currentTimeMillis() < end; Thread.sleep(200)) {
            JsonArray runnings = Json.createReader(new StringReader(web("GET", web, "/get/query/desc/" + from + "/"
                    + (from + 600_000) + "/1"))).readObject().getJsonArray("runnings");
            for (int i = 0; i < runnings.size(); i++) {
                if ("LOAD".equals(runnings.getJsonObject(i).getString("operation"))) {
                    id = runnings.getJsonObject(i).getInt("id");
                }
            }
        }
        // The kill answers with an empty JSON object, and the blocked load then returns the kill
        // message naming admin as its first answer.
        assertEquals("{}", web("POST", web, "/kill/query/" + id));
        assertEquals("ERROR: Query killed by user (admin) reason (User action)", load.get(60, TimeUnit.SECONDS).get(0));
    }

    /**
     * Sends a request with no body to the monitor's API path on WEB_PORT and returns the response
     * body as text.
     */
    private static String web(String method, HttpClient web, String route) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + WEB_PORT + "/api" + route))
                .method(method, HttpRequest.BodyPublishers.noBody()).build();
        return web.send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * Statements for the shared node, on its Hive port.
     */
    private static List<String> sql(String login, String... statements) throws Exception {
        return sql(HIVE_PORT, login, statements);
    }

    /** The answer of each statement, typed after the login line ("user password") if any. */
    static List<String> sql(int port, String login, String... statements) throws Exception {
        // Each call opens its own socket, so settings such as USE last only for the statements of
        // that call.
        List<String> answers = new ArrayList<>();
        try (Socket soc = new Socket("localhost", port);
             PrintWriter out = new PrintWriter(soc.getOutputStream(), true, StandardCharsets.UTF_8);
             BufferedReader in = new BufferedReader(new InputStreamReader(soc.getInputStream(), StandardCharsets.UTF_8))) {
            // A 120-second read timeout bounds statements that answer slowly, such as the slow
            // load.
            soc.setSoTimeout(120_000);
            if (login != null) {
                out.println(login);
            }
            for (String statement : statements) {
                StringBuilder answer = new StringBuilder();
                ScriptedNode.answer(out, in, statement, answer);
                // Each answer loses its last newline, so tests can compare against text that ends
                // with the row-count line.
                answers.add(answer.toString().replaceFirst("\n$", ""));
            }
        }
        return answers;
    }

    /** A node started as NodeServer.main starts it, in run, with the settings of conf first on the classpath. */
    static Process node(Path run, Path conf, String... args) throws Exception {
        // Uses the test JVM's java binary and classpath. Output and errors are merged into
        // node.out in the run folder, where the node also works.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                conf + File.pathSeparator + System.getProperty("java.class.path"), NodeServer.class.getName()));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).directory(run.toFile()).redirectErrorStream(true)
                .redirectOutput(run.resolve("node.out").toFile()).start();
    }
}
