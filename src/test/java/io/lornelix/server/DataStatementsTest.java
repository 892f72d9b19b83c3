/*
 * Drives a real node in a separate JVM through its SQL front end and checks that created schemas,
 * tables, views, indexes and rows survive a --stop and a new start. The main test writes the
 * config into a temporary directory. start launches NodeServer and polls SHOW MASTERS until the
 * node lists its port, then opens one socket session that sql reuses, so a USE holds for every
 * later statement. stop closes that session before sending --stop. After the second stop the
 * warehouse is loaded in this JVM and its rows are compared with those the files helper wrote;
 * three other tests go through ScriptedNode and the last needs no node.
 */
package io.lornelix.server;

import static io.lornelix.server.ScriptedNode.resource;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.Index;
import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.column.Bucket;
import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.conf.WarehouseConfiguration;
import io.lornelix.tree.Line;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.ql.exec.vector.BytesColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.DoubleColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.LongColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.VectorizedRowBatch;
import org.apache.orc.OrcFile;
import org.apache.orc.TypeDescription;
import org.apache.orc.Writer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import parquet.example.data.Group;
import parquet.example.data.simple.SimpleGroupFactory;
import parquet.hadoop.ParquetWriter;
import parquet.hadoop.example.GroupWriteSupport;
import parquet.schema.MessageType;
import parquet.schema.MessageTypeParser;

/**
 * The statements that create and change data, typed at the SQL front end of a one-node cluster
 * started as NodeServer.main starts it; after --stop and a new start the tables, views and rows
 * are loaded back from the warehouse. Then the rule that lets an operation follow the implicit USE
 * of its request.
 */
class DataStatementsTest {

    // free ports: the node port and the command port after it, the web monitor, the front end
    private final int nodePort = freePort(2);
    /**
     * Each port is only checked as bindable at this moment and is released again, so the node can
     * bind it later.
     */
    private final int webPort = freePort(1);
    private final int hivePort = freePort(1);

    /**
     * Holds conf, run (working directory of the node processes, with the warehouse under it) and
     * data, fresh for each test.
     */
    @TempDir
    Path tmp;

    private Process node;
    /**
     * Null before start and after close; while it is null, sql opens one connection per statement,
     * so no USE carries over.
     */
    private Socket session;
    private PrintWriter out;
    private BufferedReader in;

    /**
     * Runs after each test, also after a failed assertion, so no node process outlives the test;
     * close then drops the session.
     */
    @AfterEach
    void kill() throws Exception {
        if (node != null) {
            node.destroyForcibly();
        }
        close();
    }

    @Test
    void statementsChangeDataThatStaysAfterARestart() throws Exception {
        Path conf = Files.createDirectories(tmp.resolve("conf"));
        // The node and web ports are appended after the packaged lornelix.conf; the front end port
        // is set by replacing the 10000 value in hive-site.xml, and it is the port sql connects
        // to.
        Files.writeString(conf.resolve("lornelix.conf"), resource("lornelix.conf")
                + "\nnode.port=" + nodePort + "\nwebui.port=" + webPort + "\n");
        Files.writeString(conf.resolve("hive-site.xml"),
                resource("hive-site.xml").replace("<value>10000</value>", "<value>" + hivePort + "</value>"));
        // Working directory of both the node and the --stop process; node.out, stop.out and the
        // warehouse directory end up here.
        File run = Files.createDirectories(tmp.resolve("run")).toFile();
        // The path ends with a separator, so appending a lower-case format name gives the file
        // that files wrote for that format.
        String data = files(Files.createDirectories(tmp.resolve("data")));
        start(run, conf);

        // Each must answer with an empty result; USE s1 stays in force for this session until the
        // restart, and s2 is made and dropped so only default and s1 come back later.
        ok("CREATE SCHEMA s1", "USE s1", "CREATE TABLE t (a INT, b STRING, c DOUBLE, INDEX i1(a, b, SUM(c)), PARTITIONED BY b)",
                "CREATE TABLE d (a INT, INDEX i(a))", "CREATE VIEW v AS SELECT a, b FROM t", "CREATE SCHEMA s2", "DROP SCHEMA s2");
        // The answer reports one file, 4 rows and 0 rejected lines for the four tuples.
        has("INSERT INTO t VALUES (1, 'x', 1.5), (2, 'y', 2.5), (2, 'y', 4.0), (3, 'z', 3.0)", "1 FILES\t4\t0");
        for (String format : new String[] {"CSV", "TEXT", "JSON", "PARQUET", "ORC", "AVRO"}) {
            // the malformed csv line is counted, the first avro record skipped
            String answer = sql("LOAD DATA INPATH '" + data + format.toLowerCase() + "' INTO TABLE t FORMAT " + format + ("AVRO".equals(format) ? " SKIP 1" : ""));
            // CSV gives 3 rows and 1 rejected line for its malformed line; AVRO gives 2 rows
            // because SKIP 1 drops the record with a = 70; every other format gives 3.
            assertTrue(answer.contains("CSV".equals(format) ? "1 FILES\t3\t1" : "AVRO".equals(format) ? "1 FILES\t2\t0" : "1 FILES\t3\t0"), format + ": " + answer);
        }
        ok("COMMIT t");
        // This second TEXT load stays uncommitted and is undone by the ROLLBACK below.
        has("LOAD DATA INPATH '" + data + "text' INTO TABLE t FORMAT TEXT", "1 FILES\t3\t0");
        // 21 committed rows = 4 inserted + 3 each from CSV, TEXT, JSON, PARQUET and ORC + 2 from
        // AVRO; 24 adds the three pending TEXT rows.
        has("SHOW TABLECOUNT s1.t", "s1\tt\t21\tFACT\tdefault\ttrue\t24\t");
        // After the rollback, a = 3 removes (3, 'z', 3.0) and c > 3 removes (2, 'y', 4.0), since
        // no loaded row has c above 3.0: 21 - 2 = 19.
        ok("ROLLBACK t", "DELETE FROM t WHERE a = 3", "DELETE FROM t WHERE c > 3", "COMMIT t");
        has("SHOW TABLECOUNT s1.t", "s1\tt\t19\tFACT\tdefault\tfalse\t19\tfalse\t");
        ok("ALTER TABLE t ADD INDEX i2(b, SUM(c))");
        // 5 is the number of distinct b values left, x, y, a, b and c, because z went with a = 3.
        has("SHOW INDEXES IN s1.t OLD", "i2\t5\t");
        // Only i1 remains, so the later read of the warehouse sees each row once.
        ok("ALTER TABLE t DROP INDEX i2", "ALTER TABLE t COMPACT");
        // no OVERWRITE: the rows of an INSERT are added to the table
        has("INSERT OVERWRITE TABLE d VALUES (3)", "ERROR: Syntax: INSERT INTO table");
        has("INSERT INTO d VALUES (1), (2)", "1 FILES\t2\t0");
        ok("TRUNCATE TABLE d");
        // TRUNCATE leaves d with 0 rows before it is dropped, so SHOW TABLES lists only t and v.
        has("SHOW TABLECOUNT s1.d", "s1\td\t0\t");
        ok("DROP TABLE d");
        // the schema of USE; the view's table was named without it
        assertEquals("tab_name\nt\nv\n-- end (2 rows)\n", sql("SHOW TABLES"));
        stop(run, conf);

        // The new start opens a new session with no USE, so from here each statement names the
        // schema.
        start(run, conf);
        assertEquals("tab_name\nt\nv\n-- end (2 rows)\n", sql("SHOW TABLES IN s1"));
        assertEquals("name\ndefault\ns1\n-- end (2 rows)\n", sql("SHOW SCHEMAS"));
        // The counts match those before the stop, now read from what the first node left in the
        // warehouse.
        has("SHOW TABLECOUNT s1.t", "s1\tt\t19\tFACT\tdefault\tfalse\t19\tfalse\t0.0");
        // i1 with its 19 rows, and on the next check a single index: the dropped i2 did not come
        // back.
        has("SHOW INDEXES IN s1.t OLD", "\ni1\t19\t");
        has("SHOW INDEXES IN s1.t OLD", "\n-- end (1 row)");
        stop(run, conf);

        // the rows, read from the warehouse as a start loads it
        ConfBaseOptions.WAREHOUSE.setOverride(new File(run, "warehouse").toString());
        WarehouseConfiguration.getInstance().init();
        PartitionManager.resetNbPartsByNode(1);
        Schemas.init().join();
        VTable t = Schemas.getVTable("s1", "t");
        // Keyed by a followed by b, e.g. "41b"; merge joins values with a space, so a row read
        // twice would show as "2.0 2.0" and fail the comparison.
        Map<String, String> rows = new TreeMap<>();
        for (Table table : t.getTables()) {
            table.loadIfNeed();
            for (Index index : table.getIndexes()) {
                index.initRowIds();
                for (Bucket bucket : index.vbuckets) {
                    // Each line's row id is mapped to a rank, then to a position in the index key
                    // array, where dimension 0 gives a and dimension 1 gives b; the line's first
                    // value is c.
                    bucket.readLinesFastC(index, new Line(), null, null, (rowId, line) -> {
                        int rank = index.getRowIdentifier(rowId);
                        byte[] keys = index.getKeys();
                        int pos = index.getIndexKeyPosition(rank);
                        rows.merge(index.getLong(0, keys, pos) + index.getStr(1, keys, pos, index.getDimensionSize(1)).toString(),
                                String.valueOf(line.values.getDouble(0)), (x, y) -> x + " " + y);
                        return true;
                    }, null);
                }
            }
        }
        // Rows 1x and 2y remain after the deletes; for format k from 2 (csv) to 7 (avro) and i
        // from 0 to 2 the key is 10k + i with letter i, e.g. k = 4, i = 1 gives "41b" with "2.0".
        Map<String, String> expected = new TreeMap<>(Map.of("1x", "1.5", "2y", "2.5"));
        for (int k = 2; k <= 7; k++) {
            for (int i = 0; i < 3; i++) {
                expected.put((10 * k + i) + "abc".substring(i, i + 1), String.valueOf(i + 1.0));
            }
        }
        // The AVRO load skipped its first record, a = 70.
        expected.remove("70a");
        assertEquals(expected, rows);
    }

    /**
     * The second CREATE VIEW IF NOT EXISTS names an existing view, so the stored definition still
     * selects a, not b.
     */
    @Test
    void createViewIfNotExistsCreatesTheViewOnce() throws Exception {
        try (ScriptedNode n = new ScriptedNode(tmp)) {
            String answer = n.start("CREATE TABLE t (a INT, b STRING)", "CREATE VIEW IF NOT EXISTS v AS SELECT a FROM t",
                    "CREATE VIEW IF NOT EXISTS v AS SELECT b FROM t", "SHOW CREATE TABLE v");
            assertTrue(answer.endsWith("\n) AS (SELECT a FROM t);\n-- end"), answer);
        }
    }

    /**
     * The index added by ALTER after the commit answers the grouped SELECT after a restart: x =
     * 1.5 + 1.0 = 2.5, y = 2.5.
     */
    @Test
    void anAddedIndexAnswersAfterARestart() throws Exception {
        try (ScriptedNode node = new ScriptedNode(tmp)) {
            node.start("CREATE TABLE t (a INT, b STRING, c DOUBLE, INDEX(a))", "INSERT INTO t VALUES (1, 'x', 1.5), (2, 'y', 2.5), (3, 'x', 1.0)",
                    "COMMIT t", "ALTER TABLE t ADD INDEX (b, SUM(c))");
            node.command("--stop");
            assertEquals(">> SELECT b, SUM(c) FROM t GROUP BY b ORDER BY b\nx\t2.5\ny\t2.5\n-- end", node.start("!SELECT b, SUM(c) FROM t GROUP BY b ORDER BY b"));
        }
    }

    /**
     * The column is created while the node runs with second precision; after the restart the
     * inserted value is still cut to the day, so 10:11:12 becomes 00:00:00.0.
     */
    @Test
    void aDayTimestampKeepsItsPrecisionAfterARestart() throws Exception {
        try (ScriptedNode node = new ScriptedNode(tmp, "timestamp.precision=SECOND")) {
            node.start("CREATE TABLE t (d TIMESTAMP(DAY))");
            node.command("--stop");
            String answer = node.start("INSERT INTO t VALUES ('2020-01-02 10:11:12')", "COMMIT t", "!SELECT d FROM t");
            assertTrue(answer.endsWith(">> SELECT d FROM t\n2020-01-02 00:00:00.0\n-- end"), answer);
        }
    }

    /**
     * Runs in this JVM with no node: one request goes through two rounds of one submitted task
     * each.
     */
    @Test
    void aReplyOfTheNodeCountsAgainAfterTheImplicitUse() throws Exception {
        Request request = new Request(7, 0);
        request.getInfos().addSubmittedTask(1);
        RequestIdentifier.finish(request, 0);
        request.waitFinishedAndReset();
        request.getInfos().addSubmittedTask(1);
        RequestIdentifier.finish(request, 0);
        // A second finish in the same round: the expected count of 1 shows the reset cleared the
        // first round and the extra finish adds nothing.
        RequestIdentifier.finish(request, 0);
        assertEquals(1, request.getInfos().getFinishedTask());
    }

    /** Rows a = 10 * k + i, b = "abc"[i], c = i + 1 for i in 0..2, k = 2 (csv) to 7 (avro); a malformed csv line. */
    private static String files(Path dir) throws Exception {
        // Three good rows and one whose a and c do not parse, which the CSV load counts as
        // rejected.
        StringBuilder csv = new StringBuilder("20,a,1.0\n21,b,2.0\nnot_a_number,c,x\n22,c,3.0\n");
        StringBuilder text = new StringBuilder();
        // A JSON array of objects; the comma goes before each element except the first.
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < 3; i++) {
            text.append(30 + i).append('\t').append("abc".charAt(i)).append('\t').append(i + 1.0).append('\n');
            json.append(i > 0 ? "," : "").append("{\"a\":").append(40 + i).append(",\"b\":\"").append("abc".charAt(i)).append("\",\"c\":").append(i + 1.0).append('}');
        }
        Files.writeString(dir.resolve("csv"), csv);
        Files.writeString(dir.resolve("text"), text);
        Files.writeString(dir.resolve("json"), json.append("]"));

        // One Hadoop configuration carries the Parquet schema to GroupWriteSupport and also feeds
        // the ORC writer options.
        Configuration conf = new Configuration();
        MessageType message = MessageTypeParser.parseMessageType("message r { required int32 a; required binary b (UTF8); required double c; }");
        GroupWriteSupport.setSchema(message, conf);
        try (ParquetWriter<Group> writer = new ParquetWriter<>(new org.apache.hadoop.fs.Path(dir.resolve("parquet").toString()), conf, new GroupWriteSupport())) {
            for (int i = 0; i < 3; i++) {
                writer.write(new SimpleGroupFactory(message).newGroup().append("a", 50 + i).append("b", "abc".substring(i, i + 1)).append("c", i + 1.0));
            }
        }
        TypeDescription orc = TypeDescription.fromString("struct<a:int,b:string,c:double>");
        try (Writer writer = OrcFile.createWriter(new org.apache.hadoop.fs.Path(dir.resolve("orc").toString()), OrcFile.writerOptions(conf).setSchema(orc))) {
            // One batch of three rows; size has to be set before addRowBatch, which writes only
            // the first size rows.
            VectorizedRowBatch batch = orc.createRowBatch();
            for (int i = 0; i < 3; i++) {
                ((LongColumnVector) batch.cols[0]).vector[i] = 60 + i;
                ((BytesColumnVector) batch.cols[1]).setVal(i, "abc".substring(i, i + 1).getBytes(StandardCharsets.UTF_8));
                ((DoubleColumnVector) batch.cols[2]).vector[i] = i + 1.0;
            }
            batch.size = 3;
            writer.addRowBatch(batch);
        }
        Schema avro = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"r\",\"fields\":[{\"name\":\"a\",\"type\":\"int\"},{\"name\":\"b\",\"type\":\"string\"},{\"name\":\"c\",\"type\":\"double\"}]}");
        try (DataFileWriter<GenericRecord> writer = new DataFileWriter<>(new GenericDatumWriter<GenericRecord>(avro))) {
            // create writes the schema header to the file before any append.
            writer.create(avro, dir.resolve("avro").toFile());
            for (int i = 0; i < 3; i++) {
                GenericRecord record = new GenericData.Record(avro);
                record.put("a", 70 + i);
                record.put("b", "abc".substring(i, i + 1));
                record.put("c", i + 1.0);
                writer.append(record);
            }
        }
        // The trailing separator lets callers append a format name.
        return dir.toString() + File.separator;
    }

    /**
     * Launches the node, then polls SHOW MASTERS every 500 ms on a new connection each time, since
     * session is still null, until the answer lists localhost with the node port; it fails if the
     * process dies or 90 s pass, and only then opens the session with a 60 s read timeout.
     */
    private void start(File run, Path conf) throws Exception {
        node = java(run, conf, "--host", "localhost", "--attach", "localhost");
        String answer = "";
        for (long end = System.currentTimeMillis() + 90_000; !answer.contains("localhost:" + nodePort); ) {
            assertTrue(node.isAlive() && System.currentTimeMillis() < end, "node did not serve: " + answer);
            Thread.sleep(500);
            answer = sql("SHOW MASTERS");
        }
        session = new Socket("localhost", hivePort);
        session.setSoTimeout(60_000);
        out = new PrintWriter(session.getOutputStream(), true, StandardCharsets.UTF_8);
        in = new BufferedReader(new InputStreamReader(session.getInputStream(), StandardCharsets.UTF_8));
    }

    /**
     * Takes an ephemeral port from the system and checks that the count - 1 ports after it can be
     * bound too; if one cannot, a new port is drawn, and the 21st failure fails the assertion. All
     * ports are closed again on return.
     */
    private static int freePort(int count) {
        for (int tries = 0; ; tries++) {
            try (ServerSocket first = new ServerSocket(0)) {
                int port = first.getLocalPort();
                for (int n = 1; n < count; n++) {
                    new ServerSocket(port + n).close();
                }
                return port;
            } catch (IOException e) {
                assertTrue(tries < 20, e.toString());
            }
        }
    }

    /**
     * Setting session to null sends later sql calls back to one connection per statement.
     */
    private void close() throws Exception {
        if (session != null) {
            session.close();
            session = null;
        }
    }

    /**
     * The session is closed first; then the --stop process and the node must each exit within 60
     * s.
     */
    private void stop(File run, Path conf) throws Exception {
        close();
        assertTrue(java(run, conf, "--stop").waitFor(60, TimeUnit.SECONDS));
        assertTrue(node.waitFor(60, TimeUnit.SECONDS), "node still runs after --stop");
    }

    /**
     * Uses the same java binary and class path as the test, with conf in front so the files
     * written there come first. Output and errors are appended to node.out, or stop.out for
     * --stop, so the restart keeps the first node's output; args must not be empty.
     */
    private static Process java(File dir, Path conf, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                conf + File.pathSeparator + System.getProperty("java.class.path"), NodeServer.class.getName()));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
        return builder.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, args[0].equals("--stop") ? "stop.out" : "node.out"))).start();
    }

    /**
     * Each statement must answer with an empty result, and the statement is used as the failure
     * message.
     */
    private void ok(String... statements) {
        for (String statement : statements) {
            assertEquals("result\n-- end (0 rows)\n", sql(statement), statement);
        }
    }

    /**
     * A substring check whose failure message holds the whole answer.
     */
    private void has(String statement, String part) {
        String answer = sql(statement);
        assertTrue(answer.contains(part), statement + ": " + answer);
    }

    /** The answer to the statement, in the session once started (one connection, one USE). */
    private String sql(String statement) {
        // Before start and after stop, each call opens a fresh connection.
        if (session == null) {
            return ScriptedNode.sql(hivePort, null, statement);
        }
        StringBuilder answer = new StringBuilder();
        try {
            ScriptedNode.answer(out, in, statement, answer);
        } catch (IOException e) {
            answer.append(e);
        }
        return answer.toString();
    }
}
