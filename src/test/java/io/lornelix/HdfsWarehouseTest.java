package io.lornelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.server.ScriptedNode;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A warehouse on HDFS: a MiniDFSCluster (Hadoop's in-process name node and data node). A table saved
 * by a node started with warehouse=hdfs://... is loaded again by the next start (two partitions: fewer
 * files to write).
 */
class HdfsWarehouseTest {

    @Test
    void aTableSavedToHdfsIsLoadedAgain(@TempDir Path tmp) throws Exception {
        MiniDFSCluster hdfs = new MiniDFSCluster.Builder(new Configuration(), tmp.resolve("hdfs").toFile()).numDataNodes(1).build();
        try (ScriptedNode node = new ScriptedNode(tmp, "warehouse=hdfs://localhost:" + hdfs.getNameNodePort() + "/warehouse", "partitions=2")) {
            String out = node.start("CREATE TABLE sales (city STRING, amount BIGINT, INDEX(city, SUM(amount)))",
                    "INSERT INTO sales VALUES ('paris', 10), ('lyon', 5), ('paris', 2)", "COMMIT sales");
            assertTrue(out.contains("1 FILES\t3\t0"), out);
            assertEquals(0, node.command("--stop"));
            assertTrue(hdfs.getFileSystem().exists(new org.apache.hadoop.fs.Path("/warehouse/default/sales")));
            assertTrue(Files.notExists(node.dir.resolve("warehouse")));

            out = node.start("!SELECT city, sum(amount) AS total FROM sales GROUP BY city ORDER BY total DESC");
            assertTrue(out.endsWith("paris\t12\nlyon\t5\n-- end"), out);
        } finally {
            hdfs.shutdown();
        }
    }
}
