/*
 * Starts two node processes that share one warehouse, the second attaching to the first, and waits
 * until the first lists both. It then loads a table with a count-distinct index through the first
 * node's Hive port and reads each node's dictionary size. Each process goes into a list as it
 * starts, and the after-each hook kills every process in that list.
 */
package io.lornelix.server.operation;

import static io.lornelix.server.operation.AdminStatementsTest.node;
import static io.lornelix.server.ScriptedNode.resource;
import static io.lornelix.server.operation.AdminStatementsTest.sql;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The global ids of a count distinct on a two-node cluster: the node that is not the primary
 * asks the primary for the ids of its words (dico_id), so the primary's dictionary holds them all.
 */
class GlobalIdTest {

    /**
     * Node n uses NODE_PORTS[n] for the cluster, +2 for its web monitor and +3 for Hive, so 22040,
     * 22042, 22043 and 22044, 22046, 22047.
     */
    private static final int[] NODE_PORTS = {22040, 22044};

    @TempDir
    Path tmp;
    /**
     * Each process is added as soon as it starts, so stop also kills those started before a
     * failure.
     */
    private final List<Process> nodes = new ArrayList<>();

    @AfterEach
    void stop() throws Exception {
        for (Process node : nodes) {
            node.destroyForcibly().waitFor(30, TimeUnit.SECONDS);
        }
    }

    @Test
    void theWordsOfEveryNodeGetTheirIdsFromThePrimary() throws Exception {
        for (int n = 0; n < 2; n++) {
            Path conf = Files.createDirectories(tmp.resolve("conf" + n));
            // Both nodes point to the same warehouse and ask for a two-node cluster; only the
            // ports differ.
            Files.writeString(conf.resolve("lornelix.conf"), resource("lornelix.conf") + "\nwarehouse=" + tmp.resolve("warehouse")
                    + "\nnodes.requested=2\nnode.port=" + NODE_PORTS[n] + "\nwebui.port=" + (NODE_PORTS[n] + 2) + "\n");
            Files.writeString(conf.resolve("hive-site.xml"),
                    resource("hive-site.xml").replace("<value>10000</value>", "<value>" + (NODE_PORTS[n] + 3) + "</value>"));
            // Each node attaches to the first node's port, so the second joins the first.
            nodes.add(node(Files.createDirectories(tmp.resolve("run" + n)), conf,
                    "--host", "localhost", "--attach", "localhost:" + NODE_PORTS[0], "--port", String.valueOf(NODE_PORTS[n])));
        }
        int hive = NODE_PORTS[0] + 3;
        String answer = "";
        // Waits up to 2 minutes, checking every half second, until SHOW MASTERS on the first node
        // lists the second; both processes must stay alive meanwhile.
        for (long end = System.currentTimeMillis() + 120_000; !answer.contains("localhost:" + NODE_PORTS[1]); Thread.sleep(500)) {
            assertTrue(nodes.get(0).isAlive() && nodes.get(1).isAlive() && System.currentTimeMillis() < end, "no cluster: " + answer);
            try {
                // No login line, as this configuration adds no CUSTOM authentication.
                answer = sql(hive, null, "SHOW MASTERS").get(0);
            } catch (Exception e) {
                answer = e.toString();
            }
        }
        // the word follows the key, so each node holds the words of its keys only
        StringBuilder csv = new StringBuilder();
        // 200 lines over keys 0 to 19, each key ten times with its own word w0 to w19, so there
        // are 20 distinct words.
        for (int i = 0; i < 200; i++) {
            csv.append(i % 20).append(",w").append(i % 20).append('\n');
        }
        Path file = Files.writeString(tmp.resolve("words.csv"), csv);
        List<String> a = sql(hive, null, "CREATE TABLE words (k INT, w STRING, INDEX i (k, COUNT(DISTINCT w)))",
                "LOAD DATA INPATH '" + file + "' INTO TABLE words FORMAT CSV", "COMMIT words", "SHOW DICTIONARIES ALL IN words");
        // Each pattern captures the number after column w in one node's dictionary line.
        Matcher primary = Pattern.compile("\nlocalhost:" + NODE_PORTS[0] + "\tdefault\twords\tw\t(\\d+)\t").matcher(a.get(3));
        Matcher other = Pattern.compile("\nlocalhost:" + NODE_PORTS[1] + "\tdefault\twords\tw\t(\\d+)\t").matcher(a.get(3));
        assertTrue(primary.find() && other.find(), a.toString());
        // The primary's dictionary must hold exactly the 20 words of all keys, while the other
        // node's holds at least one.
        assertTrue(Integer.parseInt(other.group(1)) > 0 && Integer.parseInt(primary.group(1)) == 20, a.get(3));
    }
}
