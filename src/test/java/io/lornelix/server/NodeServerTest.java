/*
 * Starts a node in a separate JVM, waits until SHOW MASTERS lists it, and stops it with a second
 * JVM running --stop. Another test checks the key and argument format of the command port against
 * a plain socket. Further tests start nodes through ScriptedNode to check swapped big indexes, and
 * work in this JVM on the started-nodes list saved in the warehouse and on the saved history of a
 * query. Ports here are fixed, unlike the free ports of DataStatementsTest.
 */
package io.lornelix.server;

import static io.lornelix.server.ScriptedNode.resource;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.conf.CommunicationConfiguration;
import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.conf.WarehouseConfiguration;
import io.lornelix.file.IO;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.load.FileLoadStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A node started as NodeServer.main starts it, stopped by "--stop" on its command port, and the
 * rules of the command port and of the started-nodes list that the command line reads.
 */
class NodeServerTest {

    /**
     * The front end port replaces 10000 in hive-site.xml; the web monitor takes 24160.
     */
    private static final int NODE_PORT = 24150;
    private static final int HIVE_PORT = 24170;

    @TempDir
    Path tmp;

    private Process node;

    /**
     * Destroys a node left running after a failed assertion.
     */
    @AfterEach
    void kill() {
        if (node != null) {
            node.destroyForcibly();
        }
    }

    @Test
    void nodeStartsServesAndStopsOnCommand() throws Exception {
        Path conf = Files.createDirectories(tmp.resolve("conf"));
        Files.writeString(conf.resolve("lornelix.conf"), resource("lornelix.conf")
                + "\nnode.port=" + NODE_PORT + "\nwebui.port=24160\n");
        Files.writeString(conf.resolve("hive-site.xml"),
                resource("hive-site.xml").replace("<value>10000</value>", "<value>" + HIVE_PORT + "</value>"));
        File run = Files.createDirectories(tmp.resolve("run")).toFile();

        node = java(run, conf, "--host", "localhost", "--attach", "localhost");
        String answer = "";
        // Polls every 500 ms on a new connection until the node lists itself, failing if the
        // process dies or 90 s pass.
        for (long end = System.currentTimeMillis() + 90_000; !answer.contains("localhost:" + NODE_PORT); ) {
            assertTrue(node.isAlive() && System.currentTimeMillis() < end, "node did not serve: " + answer);
            Thread.sleep(500);
            answer = sql("SHOW MASTERS");
        }
        // A serving node has created started.nodes in the warehouse under run.
        assertTrue(new File(run, "warehouse/started.nodes").exists());

        Process stop = java(run, conf, "--stop");
        assertTrue(stop.waitFor(60, TimeUnit.SECONDS));
        assertTrue(node.waitFor(60, TimeUnit.SECONDS), "node still runs after --stop");
        // Exit code 0 and the logged stop message show that the node stopped on the command rather
        // than being killed.
        assertEquals(0, node.exitValue());
        assertTrue(Files.readString(run.toPath().resolve("node.out")).contains("Received a stop command"));
    }

    @Test
    void swapOfABigIndexIsReadBackByTheNextQuery() throws Exception {
        // Big indexes are on, with a 0 MB limit and a swap directory under tmp; query metrics are
        // printed to node.out, where the count below finds them.
        try (ScriptedNode node = new ScriptedNode(tmp, "big.index.enable=true", "big.index.limit.mb=0",
                "big.index.swap.path=" + tmp.resolve("swap"), "monitoring.print.query-metrics=true")) {
            String select = "!SELECT b, SUM(c) FROM t GROUP BY b ORDER BY b";
            // The script runs on another thread so this one can send --swap while the node sits in
            // PAUSE 8000 between the two SELECTs.
            CompletableFuture<String> answer = CompletableFuture.supplyAsync(() -> {
                try {
                    return node.start("CREATE TABLE t (a INT, b STRING, c DOUBLE, INDEX i(a, b, SUM(c)))",
                            "INSERT INTO t VALUES (1, 'x', 1.5), (2, 'y', 2.5), (3, 'x', 1.0)", "COMMIT t", select, "PAUSE 8000", select);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            Path out = node.dir.resolve("node.out");
            // Waits for the node's echo of the PAUSE line; if the script ends first or 90 s pass,
            // no swap could fall between the SELECTs, so the test fails.
            for (long end = System.currentTimeMillis() + 90_000; !Files.exists(out) || !Files.readString(out).contains("@@ >> PAUSE"); Thread.sleep(200)) {
                assertTrue(System.currentTimeMillis() < end && !answer.isDone(), "no PAUSE");
            }
            // The command exits with 0 for the swap of index i of default.t.
            assertEquals(0, node.command("--swap", "default.t", "i", "all"));
            String a = answer.get(60, TimeUnit.SECONDS);
            // x = 1.5 + 1.0 and y = 2.5 for both SELECTs.
            assertTrue(!a.contains("ERROR") && a.endsWith("ORDER BY b\nx\t2.5\ny\t2.5\n-- end"), a);
            // the commit, then --swap, put the index on disk: each SELECT read it back
            assertEquals(2, Files.readString(out).split("big index=true").length - 1);
        }
    }

    @Test
    void exportAndDeleteReadABigIndexBackFromTheSwapOfItsCommit() throws Exception {
        try (ScriptedNode node = new ScriptedNode(tmp, "big.index.enable=true", "big.index.limit.mb=0", "big.index.swap.path=" + tmp.resolve("swap"))) {
            String answer = node.start("CREATE TABLE t (id INT, city STRING, amount BIGINT, INDEX(city, SUM(amount)))",
                    "INSERT INTO t VALUES (1, 'Paris', 10), (2, 'Lyon', 20), (3, 'Paris', 30)", "COMMIT t",
                    "EXPORT TABLE t TO '" + tmp.resolve("csv") + "' FORMAT CSV", "DELETE FROM t WHERE city = 'Paris'", "COMMIT t",
                    "!SELECT COUNT(*), SUM(amount) FROM t");
            // the commit swapped the index out: EXPORT reads it back, and the delete is in the swap of the second commit
            assertTrue(!answer.contains("ERROR") && answer.contains("default.t\t3\n") && answer.endsWith("\n1\t20\n-- end"), answer);
            // The export holds all three rows of the first commit, with every field quoted; after
            // both Paris rows are deleted, Lyon alone gives COUNT 1 and SUM 20 in the answer
            // above.
            assertEquals(List.of("\"1\",\"Paris\",\"10\"", "\"2\",\"Lyon\",\"20\"", "\"3\",\"Paris\",\"30\""), ScriptedNode.exported(tmp.resolve("csv")));
        }
    }

    @Test
    void commandPortChecksTheKeyAndReadsArgumentsAsSent() throws Exception {
        String key = CommunicationConfiguration.key();
        // The key must be followed by a NUL byte: an extra leading character gives BAD_KEY, and a
        // stream that ends before the NUL, after one character or after the whole key, gives
        // CLOSED.
        assertEquals("OK", String.valueOf(NodeServer.readKey(stream(key + "\0"))));
        assertEquals("BAD_KEY", String.valueOf(NodeServer.readKey(stream("x" + key + "\0"))));
        assertEquals("CLOSED", String.valueOf(NodeServer.readKey(stream(key.substring(0, 1)))));
        assertEquals("CLOSED", String.valueOf(NodeServer.readKey(stream(key))));

        // "--swap T I P" as the node's executeSwap reads it: key, command, then an int and three strings
        try (ServerSocket server = new ServerSocket(0)) {
            // Reads the admin message off the socket in the order described above.
            CompletableFuture<List<Object>> read = CompletableFuture.supplyAsync(() -> {
                try (Socket soc = server.accept(); DataInputStream in = new DataInputStream(soc.getInputStream())) {
                    List<Object> got = new ArrayList<>();
                    got.add(String.valueOf(NodeServer.readKey(in)));
                    got.add(IO.loadString(in));
                    got.add(IO.readInt(in));
                    for (int i = 0; i < 3; i++) {
                        got.add(IO.loadString(in));
                    }
                    return got;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            // sendAdmin is given the port just below the listening one, because it connects to the
            // command port that follows the node port.
            new ClusterCommands().sendAdmin("localhost:" + (server.getLocalPort() - 1), ClusterCommands.AdminCommand.SWAP,
                    new Object[]{"default.sales", "sales0", "all"}, false);
            // The int read after the command name is 3, the number of arguments sent.
            assertEquals(List.of("OK", "SWAP", 3, "default.sales", "sales0", "all"),
                    read.get(30, TimeUnit.SECONDS));
        }
    }

    /**
     * A warehouse under tmp with no started.nodes yet gives an empty list.
     */
    @Test
    void stopOfOneNodeFindsItInTheStartedNodesOfTheWarehouse() {
        ConfBaseOptions.WAREHOUSE.setOverride(tmp.toString());
        WarehouseConfiguration.getInstance().init();
        ClusterNodes nodes = new ClusterNodes();
        assertTrue(nodes.getStartedNodes().isEmpty());
        assertFalse(nodes.hasNode("localhost:24150"));

        // Only the saved list is read back: after the running nodes are cleared, getStartedNodes
        // still returns both names in order.
        nodes.setRunningNodes(List.of("host-a:19999", "host-b:19999"));
        nodes.saveStartedNodes();
        nodes.setRunningNodes(List.of());
        assertEquals(List.of("host-a:19999", "host-b:19999"), nodes.getStartedNodes());
        // The match ignores case, and null matches nothing.
        assertTrue(nodes.hasNode("HOST-B:19999"));
        assertFalse(nodes.hasNode("host-c:19999"));
        assertFalse(nodes.hasNode(null));
    }

    @Test
    void historySavedAtStopKeepsTheOutcomeOfALoad() throws Exception {
        // A load outcome is attached to the query, written with save and read back by a new
        // QueryInfo's load; the path and insert count survive the round trip.
        QueryInfo query = new QueryInfo();
        query.setUniqueId(7);
        query.setSubId(0);
        query.setStartTime(System.currentTimeMillis());
        FileLoadStatus status = new FileLoadStatus();
        status.setNbInsert(3);
        query.updateLoadInfo(true, "sales.csv", status);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        query.save(new DataOutputStream(bytes));

        QueryInfo read = (QueryInfo) new QueryInfo().load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        Request.LoadInfo info = read.getLoadStatus().getLoadInfos().iterator().next();
        assertEquals("sales.csv", info.getPath());
        assertEquals(3, info.getNbInsert());
    }

    private Process java(File dir, Path conf, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                conf + File.pathSeparator + System.getProperty("java.class.path"), NodeServer.class.getName()));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
        // Output overwrites node.out or stop.out, since each test here starts at most one node
        // this way.
        return builder.redirectOutput(new File(dir, args[0].equals("--stop") ? "stop.out" : "node.out")).start();
    }

    private static String sql(String statement) {
        // Opens a new connection to the fixed front end port for each statement.
        return ScriptedNode.sql(HIVE_PORT, null, statement);
    }

    private static InputStream stream(String s) {
        // The UTF-8 bytes of the string with no terminator added; the tests add the NUL
        // themselves.
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }
}
