/*
 * Drives the monitor's HTTP API in several setups: a node process started with its own
 * configuration files, a Web instance built in this JVM, and ScriptedNode nodes for analysis,
 * schedules, licence and history. call() adds the API prefix, a Digest header when a user is given
 * and a JSON POST when a body is given, and returns the response whatever its status. The first
 * test sets the static hivePort that sql() needs, so sql() works only after it.
 */
package io.lornelix.monitor;

import static io.lornelix.server.ScriptedNode.freePort;
import static io.lornelix.server.ScriptedNode.resource;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.admin.HiveAuthProvider;
import io.lornelix.admin.privilege.PrivilegeEntryPoint;
import io.lornelix.admin.privilege.PrivilegeNames;
import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.conf.ConfSecurityOptions;
import io.lornelix.conf.ConfWebOptions;
import io.lornelix.conf.WarehouseConfiguration;
import io.lornelix.digest.Digest;
import io.lornelix.monitor.authentication.Authentication;
import io.lornelix.monitor.services.QueriesInterval;
import io.lornelix.server.Cluster;
import io.lornelix.server.NodeServer;
import io.lornelix.server.ScriptedNode;
import io.lornelix.server.events.EventInfo;
import io.lornelix.server.events.JournalEvent;
import io.lornelix.server.events.QueryInfo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.CookieManager;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebTest {

    /**
     * Written as monitor.api.key and also used by Digest.generate in call(), so a header made for
     * a user is accepted as that user.
     */
    private static final String KEY = "key-of-the-monitor";
    /**
     * Computed once at class load in LocalDate's yyyy-MM-dd form, the form of the routes' day
     * arguments and of the history file names.
     */
    private static final String TODAY = LocalDate.now().toString();
    private static final String YESTERDAY = LocalDate.now().minusDays(1).toString();
    private static int hivePort;

    /**
     * A null user sends no Authorization header and a null body makes a GET; an empty body still
     * makes a POST, as for the reload and drop routes.
     */
    private static HttpResponse<String> call(HttpClient client, int port, String path, String body, String user) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + port + Web.API + path));
        if (user != null) {
            b.header("Authorization", "Digest " + Digest.generate(user, KEY));
        }
        if (body != null) {
            b.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
        }
        return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * A node started as NodeServer.main starts it, with authentication and rights on: its monitor
     * shows the statements typed to the front end to its admin, and neither the table nor those
     * statements nor the diagnostic to a user granted nothing.
     */
    @Test
    void theMonitorOfANodeShowsWhatItDidToWhoMaySeeIt(@TempDir Path tmp) throws Exception {
        // This JVM's warehouse is set under run and made primary master before admin is created,
        // the user whose password the login and sql() send.
        Path run = Files.createDirectories(tmp.resolve("run"));
        ConfBaseOptions.WAREHOUSE.setOverride(run.resolve("warehouse").toString());
        WarehouseConfiguration.getInstance().init();
        Cluster.getInstance().getHost().setPrimaryMaster(true);
        HiveAuthProvider.createUser(new HiveAuthProvider.User("admin", "adminpw", false));
        // The node port, web = node + 2 and the front end at node + 3 are all taken from the block
        // freePort(4) returns.
        int node = freePort(4);
        int web = node + 2;
        hivePort = node + 3;
        Path conf = Files.createDirectories(tmp.resolve("conf"));
        // The resource lornelix.conf gets the ports, admin list, rights and monitor key appended;
        // conf goes first on the child's class path, so these files are found before resources of
        // the same name.
        Files.writeString(conf.resolve("lornelix.conf"), resource("lornelix.conf") + "\nnode.port=" + node + "\nwebui.port=" + web + "\n"
                + "security.admin.users=admin\nwebui.rights=true\nmonitor.api.key=" + KEY + "\n");
        // The front-end port replaces 10000 and CUSTOM authentication is added, so sql() must log
        // in.
        Files.writeString(conf.resolve("hive-site.xml"), resource("hive-site.xml").replace("<value>10000</value>", "<value>" + hivePort + "</value>")
                .replace("</configuration>", "<property><name>hive.server2.authentication</name><value>CUSTOM</value></property></configuration>"));
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                conf + File.pathSeparator + System.getProperty("java.class.path"), NodeServer.class.getName(), "--host", "localhost", "--attach", "localhost")
                .directory(run.toFile()).redirectErrorStream(true).redirectOutput(run.resolve("node.out").toFile()).start();
        try {
            // Polls SHOW TABLES every 500 ms until an answer holds '-- end'; the assertion ends
            // the wait if the process dies or 90 s pass.
            for (long end = System.currentTimeMillis() + 90_000; !sql("SHOW TABLES").contains("-- end"); Thread.sleep(500)) {
                assertTrue(process.isAlive() && System.currentTimeMillis() < end, "the node does not serve");
            }
            sql("CREATE TABLE sales (city STRING, amount INT)", "INSERT INTO sales VALUES ('paris', 1)", "SELECT city FROM sales");
            String from = String.valueOf(System.currentTimeMillis() - 3_600_000);
            String to = String.valueOf(System.currentTimeMillis());

            HttpClient anonymous = HttpClient.newHttpClient();
            assertEquals(401, call(anonymous, web, "/get/schemas", null, null).statusCode());
            assertEquals(401, call(anonymous, web, "/login", "{\"user\":\"admin\",\"password\":\"wrong\"}", null).statusCode());
            // The CookieManager keeps the session cookie that /login sets, so later calls of this
            // client act as admin with no header.
            HttpClient admin = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
            assertEquals(200, call(admin, web, "/login", "{\"user\":\"admin\",\"password\":\"adminpw\"}", null).statusCode());
            String queries = call(admin, web, "/get/query/desc/" + from + "/" + to + "/20", null, null).body();
            assertTrue(queries.contains("\"sql\":\"INSERT INTO sales VALUES ('paris', 1)\"") && queries.contains("\"user\":\"admin\"")
                    && queries.contains("Your license has expired"), queries);
            assertTrue(call(admin, web, "/get/schemas", null, null).body().contains("{\"name\":\"sales\""));
            assertTrue(call(admin, web, "/get/event/desc/" + from + "/" + to + "/20", null, null).body().contains("\"CLUSTER_START\""));
            assertEquals(200, call(admin, web, "/download/xray/" + TODAY + "/" + TODAY, null, null).statusCode());

            // an API key made with the monitor's key names its user: bob, granted nothing
            assertFalse(call(anonymous, web, "/get/schemas", null, "bob").body().contains("sales"));
            assertEquals("{\"count\":0}", call(anonymous, web, "/get/query/count/" + from + "/" + to, null, "bob").body());
            // The key authenticated bob, so the refusal is 403 rather than 401: he lacks the
            // diagnostic privilege.
            assertEquals(403, call(anonymous, web, "/download/xray/" + TODAY + "/" + TODAY, null, "bob").statusCode());
            // the history of every user's queries
            assertEquals(403, call(anonymous, web, "/download/history/" + TODAY + "/" + TODAY, null, "bob").statusCode());

            call(admin, web, "/logout", null, null);
            assertEquals(401, call(admin, web, "/get/schemas", null, null).statusCode());
        } finally {
            process.destroyForcibly();
        }
    }

    /**
     * With rights on, a route of a monitor privilege answers the admins and the users granted it
     * on the warehouse; with rights off, every user.
     */
    @Test
    void aRouteOfAMonitorPrivilegeAnswersOnlyWhoIsGrantedIt(@TempDir Path tmp) throws Exception {
        // The overrides set the key, boss as admin and rights on before PrivilegeEntryPoint.init
        // runs.
        ConfBaseOptions.WAREHOUSE.setOverride(tmp.toString());
        WarehouseConfiguration.getInstance().init();
        ConfSecurityOptions.MONITOR_API_KEY.setOverride(KEY);
        ConfSecurityOptions.ADMIN_USERS.setOverride("boss");
        ConfWebOptions.UI_RIGHTS.setOverride("true");
        PrivilegeEntryPoint.init();
        int web = freePort(1);
        // authentication on, as the hive-site.xml of the class loader says
        Path conf = Files.createDirectories(tmp.resolve("conf"));
        Files.writeString(conf.resolve("hive-site.xml"), "<configuration><property><name>hive.server2.authentication</name><value>CUSTOM</value></property></configuration>");
        // The replacement loader has a null parent, so Authentication finds only this conf's
        // hive-site.xml and none on the test class path; the old loader is put back right after.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {conf.toUri().toURL()}, null));
        Authentication authentication = new Authentication();
        Thread.currentThread().setContextClassLoader(loader);
        new Web(web, authentication);
        try {
            HttpClient client = HttpClient.newHttpClient();
            String xray = "/download/xray/" + TODAY + "/" + TODAY;
            // ann is neither admin nor granted, so 403; boss, listed as admin, gets 200.
            assertEquals(403, call(client, web, xray, null, "ann").statusCode());
            assertEquals(200, call(client, web, xray, null, "boss").statusCode());
            assertTrue(call(client, web, "/monitor/privileges", null, "ann").body().contains("{\"role\":\"MONITOR_DIAGNOSTIC\",\"hasRole\":false}"));

            // The grant goes to this JVM's host privileges, which the Web instance consults: the
            // download opens and hasRole turns true.
            Cluster.getInstance().getHost().getPrivileges().grant("ann", PrivilegeNames.MONITOR_DIAGNOSTIC.getValue());
            assertEquals(200, call(client, web, xray, null, "ann").statusCode());
            assertTrue(call(client, web, "/monitor/privileges", null, "ann").body().contains("{\"role\":\"MONITOR_DIAGNOSTIC\",\"hasRole\":true}"));
            // one privilege opens its own routes only
            assertEquals(403, call(client, web, "/configuration/reload", "", "ann").statusCode());

            // With rights off, carl, never granted, is let through.
            ConfWebOptions.UI_RIGHTS.setOverride("false");
            assertEquals(200, call(client, web, xray, null, "carl").statusCode());
        } finally {
            // Cleared so other tests in this JVM do not inherit them.
            ConfWebOptions.UI_RIGHTS.clearOverride();
            ConfSecurityOptions.ADMIN_USERS.clearOverride();
            ConfSecurityOptions.MONITOR_API_KEY.clearOverride();
        }
    }

    /**
     * A node analyses a table on demand from the queries it ran: the cities of a product were
     * asked 3 times, so it proposes an index on them.
     */
    @Test
    void aNodeAnalysesATableOnDemand(@TempDir Path tmp) throws Exception {
        // Run three times so the analysis counts three hits for the filter and grouping columns.
        try (ScriptedNode node = new ScriptedNode(tmp)) {
            String select = "!SELECT city, SUM(amount) FROM sales WHERE product = 'p1' GROUP BY city";
            node.start("CREATE TABLE sales (city STRING, product STRING, amount BIGINT)",
                    "INSERT INTO sales VALUES ('paris', 'p1', 1), ('lyon', 'p2', 2)", select, select, select);
            HttpClient client = HttpClient.newHttpClient();
            String analysis = "";
            // the executions are stored for the analysis in the background
            for (long end = System.currentTimeMillis() + 30_000; !analysis.contains("`city`") && System.currentTimeMillis() < end; Thread.sleep(500)) {
                // Polled every 500 ms for up to 30 s until `city` appears; the equality after the
                // loop checks that final answer.
                analysis = call(client, node.webPort, "/get/analyze/default?table=sales", null, null).body();
            }
            // One proposal to add an index on product, the filter column, then city, the grouping
            // column, with nothing to drop.
            assertEquals("{\"table\":\"default.sales\",\"proposals\":[{\"add\":true,\"hits\":3,\"fields\":[\"`product`\",\"`city`\"],\"joins\":[]}],\"drop\":[]}", analysis);
            assertTrue(call(client, node.webPort, "/get/analyse?table=sales&start=" + TODAY + "&end=" + TODAY, null, null).body().contains("`product`"));
            // 'today' is no yyyy-MM-dd day, so the java.time parse message comes back as the
            // error.
            assertTrue(call(client, node.webPort, "/get/analyse?table=sales&start=today&end=" + TODAY, null, null).body().startsWith("{\"error\":\"Text 'today'"));
            assertEquals("{\"error\":\"Table nosuch does not exist.\"}", call(client, node.webPort, "/get/analyze/default?table=nosuch", null, null).body());
        }
    }

    /**
     * The analysis schedule of a table is kept in its _quartz.json: after a restart it is listed
     * and its job runs again, until it is dropped.
     */
    @Test
    void anAnalysisScheduleSurvivesARestartUntilDropped(@TempDir Path tmp) throws Exception {
        try (ScriptedNode node = new ScriptedNode(tmp)) {
            node.start("CREATE TABLE sales (city STRING, amount BIGINT)", "INSERT INTO sales VALUES ('paris', 1)");
            HttpClient client = HttpClient.newHttpClient();
            assertEquals("{\"error\":\"Illegal characters for this position: 'EVE'\"}",
                    call(client, node.webPort, "/create/analyze/schedule/sales", "{\"cron\":\"every day\"}", null).body());
            // In the seconds-first cron form this fires every second, so after the restart the job
            // runs within the 10 s wait; fields not sent come back as hour 0, minute 0 and minHit
            // 3.
            String schedule = call(client, node.webPort, "/create/analyze/schedule/sales", "{\"cron\":\"0/1 * * * * ?\",\"nbDays\":3}", null).body();
            assertTrue(schedule.startsWith("{\"table\":\"default.sales\",\"schedule\":{\"cron\":\"0/1 * * * * ?\",\"hour\":0,\"minute\":0,\"minHit\":3,\"nbDays\":3,"), schedule);
            assertEquals(0, node.command("--stop"));

            node.start();
            // After --stop and a restart with no statements, the list must equal the schedule
            // created, kept in the table's _quartz.json.
            assertEquals("[" + schedule + "]", call(client, node.webPort, "/get/analyze/schedules", null, null).body());
            Path log = node.dir.resolve("node.out");
            for (long end = System.currentTimeMillis() + 10_000; !Files.readString(log).contains("Running scheduled analysis for 'default.sales'"); Thread.sleep(500)) {
                assertTrue(System.currentTimeMillis() < end, "the scheduled analysis does not run");
            }
            assertEquals("{\"table\":\"default.sales\",\"dropped\":true}", call(client, node.webPort, "/drop/analyze/schedule/sales", "", null).body());
            assertEquals("[]", call(client, node.webPort, "/get/analyze/schedules", null, null).body());
            // Dropping removes the file that let the schedule survive the restart.
            assertFalse(Files.exists(node.dir.resolve("warehouse/default/sales/_quartz.json")));
        }
    }

    /**
     * The licence stand-in refuses every licence: activation answers the refusal, and the licence
     * stays invalid.
     */
    @Test
    void aLicenceActivationIsRefused(@TempDir Path tmp) throws Exception {
        try (ScriptedNode node = new ScriptedNode(tmp)) {
            node.start("SHOW TABLES");
            HttpClient client = HttpClient.newHttpClient();
            // The body is the licence text itself; the refusal reason comes back in the error
            // field.
            assertEquals("{\"error\":\"License refused: EXPIRED\"}", call(client, node.webPort, "/activate/license", "LICENCE-TEXT", null).body());
            assertEquals("{\"valid\":false,\"limitedTables\":0,\"limitedLines\":0}", call(client, node.webPort, "/license/expiration", null, null).body());
        }
    }

    /**
     * The history routes over two days, the day before written as the files of a first run 24 h
     * earlier: asc reads the first day first and desc the last, the event count keeps to the
     * range, the dates list the day before, the downloads hold the queries not yet flushed; and
     * the monitor shows the size of a LOAD of one file.
     */
    @Test
    void theHistoryRoutesReadTheDaysOfTheRange(@TempDir Path tmp) throws Exception {
        try (ScriptedNode node = new ScriptedNode(tmp)) {
            // "paris,1" and its newline make 8 bytes, the load size the monitor must report.
            Path csv = Files.writeString(tmp.resolve("sales.csv"), "paris,1\n");
            node.start("CREATE TABLE sales (city STRING, amount BIGINT)", "LOAD DATA INPATH '" + csv + "' INTO TABLE sales FORMAT CSV", "COMMIT sales");
            HttpClient client = HttpClient.newHttpClient();
            // 25 h back, so the range also covers the records copied 24 h earlier.
            long from = System.currentTimeMillis() - 25 * 3_600_000L;
            String load = call(client, node.webPort, "/get/query/desc/" + from + "/" + System.currentTimeMillis() + "/20", null, null).body();
            assertTrue(load.contains("\"load_current_size\":8,\"load_total_size\":8"), load);
            // The node is stopped before its files of today are read and copied as yesterday's.
            assertEquals(0, node.command("--stop"));
            yesterday(node.dir.resolve("history/queries"), new QueryInfo());
            int events = yesterday(node.dir.resolve("history/events"), new EventInfo(null));
            long stop = System.currentTimeMillis();

            node.start("SHOW SCHEMAS");
            String range = "/" + from + "/" + stop + "/1";
            // asc must start with a copied record of yesterday, desc with one of today.
            assertTrue(firstIsOfYesterday(call(client, node.webPort, "/get/query/asc" + range, null, null).body()));
            assertFalse(firstIsOfYesterday(call(client, node.webPort, "/get/query/desc" + range, null, null).body()));
            assertFalse(firstIsOfYesterday(call(client, node.webPort, "/get/event/desc/" + from + "/" + System.currentTimeMillis() + "/1", null, null).body()));
            assertEquals("{\"count\":" + events + "}", call(client, node.webPort, "/get/event/count/" + from + "/" + stop, null, null).body());
            // The YESTERDAY.log files written by yesterday() must make that day listed.
            assertTrue(call(client, node.webPort, "/get/dates", null, null).body().contains("\"" + YESTERDAY + "\""));
            assertTrue(unzipped(node.webPort, "/download/xray/" + TODAY + "/" + TODAY).contains("SHOW SCHEMAS"));
            // Run just before the history download, which must already include it.
            node.sql("SHOW MASTERS");
            assertTrue(unzipped(node.webPort, "/download/history/" + TODAY + "/" + TODAY).contains("SHOW MASTERS"));
        }
    }

    /**
     * Writes the records of today's file of a history folder again as yesterday's, 24 h earlier;
     * their count.
     */
    private static int yesterday(Path dir, JournalEvent reader) throws Exception {
        // QueryInfo records are shifted through setStartTime; every other kind through the private
        // startTime field, opened by reflection.
        Field start = JournalEvent.class.getDeclaredField("startTime");
        start.setAccessible(true);
        int count = 0;
        // Reads TODAY.log and writes YESTERDAY.log in the same folder, replacing any file of that
        // name.
        try (DataInputStream in = new DataInputStream(Files.newInputStream(dir.resolve(TODAY + ".log")));
             DataOutputStream out = new DataOutputStream(Files.newOutputStream(dir.resolve(YESTERDAY + ".log")))) {
            // Each loaded record is moved back 86,400,000 ms (24 h), saved and counted, until load
            // returns null at the end of the file.
            for (JournalEvent e = reader.load(in); e != null; e = reader.load(in), count++) {
                long time = e.getStartTime() - 86_400_000L;
                if (e instanceof QueryInfo) {
                    ((QueryInfo) e).setStartTime(time);
                } else {
                    start.setLong(e, time);
                }
                e.save(out);
            }
        }
        return count;
    }

    /** Whether the first row that a history route answered is of a day before today. */
    private static boolean firstIsOfYesterday(String body) {
        // The first "date": millis of the answer; the test fails if there is none.
        Matcher date = Pattern.compile("\"date\":(\\d+)").matcher(body);
        assertTrue(date.find(), body);
        return QueriesInterval.getDate(Long.parseLong(date.group(1))).isBefore(LocalDate.now());
    }

    /** The text of the files of the zip that the route sends. */
    private static String unzipped(int port, String path) throws Exception {
        byte[] zip = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + Web.API + path)).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body();
        StringBuilder text = new StringBuilder();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Every entry is appended in turn, so a text can be found in any file of the zip.
            while (in.getNextEntry() != null) {
                text.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return text.toString();
    }

    /**
     * Logs in as admin on the front end, then sends each statement and reads its answer.
     */
    private static String sql(String... statements) {
        // Needs hivePort from the first test; "admin adminpw" is the login sent before the
        // statements.
        return ScriptedNode.sql(hivePort, "admin adminpw", statements);
    }
}
