/*
 * Starts a second JVM running this class's main as a node, with a configuration whose smart
 * analysis cron fires every 2 seconds. That node creates and fills sales, runs two grouped SELECTs
 * three times each through Master, then polls for a table other than the main one. When one
 * appears it prints its fields and exits 0. The parent waits for the process and then checks the
 * exit code, the printed index, and the second line of the analysis history written under the run
 * folder.
 */
package io.lornelix.admin.analyser;

import static io.lornelix.server.ScriptedNode.freePort;
import static io.lornelix.server.ScriptedNode.resource;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.server.Master;
import io.lornelix.server.NodeServer;
import io.lornelix.server.Request;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The analysis that SmartScheduler runs on the cron of the configuration, on a node started as
 * NodeServer.main starts it: it indexes a table after the grouped queries it saw.
 */
class SmartSchedulerTest {

    @Test
    void theScheduledAnalysisIndexesTheTableAfterTheQueriesSeen(@TempDir Path tmp) throws Exception {
        int port = freePort(3);
        Path conf = Files.createDirectories(tmp.resolve("conf"));
        Files.writeString(conf.resolve("lornelix.conf"), resource("lornelix.conf")
                + "\nnode.port=" + port + "\nwebui.port=0\nanalyser.smart.scheduling.cron=0/2 * * * * ?\n");
        // The hive-site value 10000 is moved to port + 2 so that it follows the node port.
        Files.writeString(conf.resolve("hive-site.xml"), resource("hive-site.xml").replace("<value>10000</value>", "<value>" + (port + 2) + "</value>"));
        File run = Files.createDirectories(tmp.resolve("run")).toFile();
        File out = new File(run, "node.out");
        // The conf folder comes first on the class path so the child finds these two files; run is
        // its working folder, so history/analysis lands under it.
        Process node = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                conf + File.pathSeparator + System.getProperty("java.class.path"), SmartSchedulerTest.class.getName())
                .directory(run).redirectErrorStream(true).redirectOutput(out).start();
        try {
            // waitFor gives false when 150 seconds pass before the child exits, failing with this
            // message.
            assertTrue(node.waitFor(150, TimeUnit.SECONDS), "no index after the analysis");
        } finally {
            // Done in finally so a child still running at a timeout or failure does not outlive
            // the test.
            node.destroyForcibly();
        }
        String log = Files.readString(out.toPath());
        // The child exits 2 when it never serves, 3 when no index appears, and 0 on success; the
        // log goes into the failure message.
        assertEquals(0, node.exitValue(), log);
        // the cities, then the products of a city, were each asked 3 times: one index serves both
        assertTrue(log.contains("NEW INDEX [`city`, `product`, "), log);
        List<String> analysis = Files.readAllLines(run.toPath().resolve("history/analysis/default.sales.csv"));
        // The second line must be a SMART NEW analysis of type CREATE_DELETE whose keys are city
        // then product.
        assertTrue(analysis.get(1).matches("\"[^\"]+\",\"SMART\",\"NEW\",.*\"CREATE_DELETE\",.*\"`city`,`product`\".*"), analysis.toString());
    }

    /**
     * The node: the table and its queries go to Master; the SELECTs start behind the licence
     * check (RequestRunner's own path), as the licence stand-in refuses them.
     */
    public static void main(String[] args) throws Exception {
        NodeServer.main(new String[] {"--host", "localhost", "--attach", "localhost"});
        // Tries SHOW TABLES every 500 ms, giving up with exit code 2 after 90 seconds.
        for (long end = System.currentTimeMillis() + 90_000; !serves(); Thread.sleep(500)) {
            if (System.currentTimeMillis() > end) {
                System.exit(2);
            }
        }
        execute("CREATE TABLE sales (city STRING, product STRING, amount BIGINT)");
        StringBuilder insert = new StringBuilder("INSERT INTO sales VALUES ");
        for (int i = 0; i < 40; i++) {
            // 40 rows alternating paris and lyon, with product p0 to p3 from i % 4 and amount i,
            // such as ('paris','p0',0),('lyon','p1',1).
            insert.append(i == 0 ? "" : ",").append(i % 2 == 0 ? "('paris'" : "('lyon'").append(",'p").append(i % 4).append("',").append(i).append(')');
        }
        execute(insert.toString());
        // getDeclaredMethod with setAccessible is needed to call these methods from this class.
        // Calling startTime then performRequest runs the SELECT by the path the class comment
        // describes, not through executeRequest.
        Method start = Request.class.getDeclaredMethod("startTime");
        Method perform = Master.class.getDeclaredMethod("performRequest", Request.class);
        start.setAccessible(true);
        perform.setAccessible(true);
        for (int i = 0; i < 3; i++) {
            for (String select : new String[] {"SELECT city, SUM(amount) FROM sales GROUP BY city",
                    "SELECT product, COUNT(*) FROM sales WHERE city = 'paris' GROUP BY product"}) {
                // Each request is allocated, started, performed, closed and freed in that order.
                Request request = Master.get().createRequest(select, "");
                Master.get().allocRequest(request);
                start.invoke(request);
                perform.invoke(Master.get(), request);
                request.close();
                Master.get().freeRequest(request);
            }
        }
        VTable sales = Schemas.getVTable(Schemas.getTableFromName("sales"));
        // Polls the tables of sales every 500 ms for 60 seconds; any table not named like the main
        // one is the new index. If none appears, the exit code is 3.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(500)) {
            for (Table index : sales.getTables()) {
                if (!index.getName().equals(sales.getMain().getName())) {
                    System.out.println("NEW INDEX " + index.getFieldRepresentations());
                    System.exit(0);
                }
            }
        }
        System.exit(3);
    }

    /** Master has no node state to check before the clustering service sets one. */
    private static boolean serves() throws Exception {
        try {
            // Until then Master throws NullPointerException, which counts as not yet serving.
            return execute("SHOW TABLES") == 0;
        } catch (NullPointerException e) {
            return false;
        }
    }

    private static int execute(String sql) throws Exception {
        Request request = Master.get().createRequest(sql, "");
        int code = Master.get().executeRequest(request);
        // A request with an error yields at least 1, so a code of 0 with an error becomes 1.
        return request.hasError() ? Math.max(code, 1) : code;
    }
}
