package io.lornelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import io.lornelix.server.ScriptedNode;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A warehouse on S3: S3Proxy on localhost:8081 (identity lornelix, credential lornelix-secret,
 * bucket lornelix), which the run starts. A table saved by a node started with the S3 settings is
 * loaded again by the next start.
 */
class S3WarehouseTest {

    @Test
    void aTableSavedToS3IsLoadedAgain(@TempDir Path tmp) throws Exception {
        assumeTrue(ScriptedNode.listens(8081));
        String key = "warehouse-test-" + System.nanoTime();
        try (ScriptedNode node = new ScriptedNode(tmp, "warehouse=s3a://lornelix/" + key, "warehouse.s3.endpoint=http://localhost:8081",
                "warehouse.s3.bucket=lornelix", "warehouse.s3.key=" + key, "warehouse.s3.compatible=true", "s3.region=us-east-1",
                "warehouse.s3.access.key=lornelix", "warehouse.s3.secret.key=lornelix-secret")) {
            String out = node.start("CREATE TABLE sales (city STRING, amount BIGINT, INDEX(city, SUM(amount)))",
                    "INSERT INTO sales VALUES ('paris', 10), ('lyon', 5), ('paris', 2)", "COMMIT sales");
            assertTrue(out.contains("1 FILES\t3\t0"), out);
            assertEquals(0, node.command("--stop"));

            out = node.start("!SELECT city, sum(amount) AS total FROM sales GROUP BY city ORDER BY total DESC");
            assertTrue(out.endsWith("paris\t12\nlyon\t5\n-- end"), out);
        }
    }
}
