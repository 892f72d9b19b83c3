package io.lornelix.yarn;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.server.ScriptedNode;
import io.lornelix.yarn.launcher.MiniYarnLauncher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GaYarnLauncher submits the application to the MiniYARNCluster stand-in; GaYarnApplication starts
 * a node in a container, which keeps running and serves SQL.
 */
class GaYarnLauncherTest {

    @Test
    void theApplicationRunsANodeThatServes(@TempDir Path tmp) throws Exception {
        ScriptedNode conf = new ScriptedNode(tmp);
        Path out = tmp.resolve("yarn.out");
        Process yarn = conf.java(MiniYarnLauncher.class.getName(), tmp.resolve("yarn").toString(), "--submit").redirectOutput(out.toFile()).start();
        try {
            for (long end = System.currentTimeMillis() + 120_000; !Files.readString(out).contains("GaYarnLauncher exit code: "); Thread.sleep(500)) {
                assertTrue(yarn.isAlive() && System.currentTimeMillis() < end, Files.readString(out));
            }
            assertTrue(Files.readString(out).contains("GaYarnLauncher exit code: 0"));
            String answer = "";
            for (long end = System.currentTimeMillis() + 120_000; !answer.startsWith("tab_name"); Thread.sleep(1000)) {
                assertTrue(System.currentTimeMillis() < end, "the node of the container does not serve: " + answer);
                answer = conf.sql("SHOW TABLES");
            }
            Thread.sleep(3000);
            assertTrue(conf.sql("CREATE TABLE t (a INT, INDEX(a))").startsWith("result\n-- end"), "the node stopped serving");
        } finally {
            yarn.descendants().forEach(ProcessHandle::destroyForcibly);
            yarn.destroyForcibly().waitFor(30, TimeUnit.SECONDS);
        }
    }
}
