package io.lornelix.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

/**
 * A node started as NodeServer.main starts it, in its own JVM, folder and free ports, which then
 * runs a script through Master as the SQL front end does; a line starting with '!' (a SELECT) runs
 * behind the licence check, which the licence stand-in refuses at the front end.
 */
public final class ScriptedNode implements AutoCloseable {

    private static final String MARK = "@@ ";

    public final Path dir;
    public final Path conf;
    public final int webPort;
    public final int hivePort;
    public final List<String> jvmArgs = new ArrayList<>();
    private Process node;

    public ScriptedNode(Path tmp, String... confLines) throws Exception {
        int nodePort = freePort(2);
        webPort = freePort(1);
        hivePort = freePort(1);
        conf = Files.createDirectories(tmp.resolve("conf"));
        dir = Files.createDirectories(tmp.resolve("run"));
        Files.writeString(conf.resolve("lornelix.conf"), resource("lornelix.conf") + "\nnode.port=" + nodePort
                + "\nwebui.port=" + webPort + "\n" + String.join("\n", confLines) + "\n");
        Files.writeString(conf.resolve("hive-site.xml"), resource("hive-site.xml").replace("<value>10000</value>", "<value>" + hivePort + "</value>"));
    }

    /** Starts the node, runs the statements and returns their answers; the node keeps running. */
    public String start(String... statements) throws Exception {
        Path script = Files.write(dir.resolve("script.sql"), Arrays.asList(statements));
        File out = dir.resolve("node.out").toFile();
        node = java("-Dscript=" + script, ScriptedNode.class.getName(), "--host", "localhost", "--attach", "localhost")
                .redirectOutput(out).start();
        for (long end = System.currentTimeMillis() + 120_000; System.currentTimeMillis() < end; Thread.sleep(500)) {
            String text = Files.readString(out.toPath());
            if (text.contains(MARK + "-- done") || !node.isAlive()) {
                return text.lines().filter(l -> l.startsWith(MARK) && !l.equals(MARK + "-- done")).map(l -> l.substring(MARK.length()))
                        .collect(Collectors.joining("\n"));
            }
        }
        String text = Files.readString(out.toPath());
        throw new AssertionError("script not done: " + text.substring(Math.max(0, text.length() - 5000)));
    }

    /** The lines of the files that an EXPORT wrote under dir, gzipped, sorted. */
    public static List<String> exported(Path dir) throws IOException {
        List<String> lines = new ArrayList<>();
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".gz")).collect(Collectors.toList())) {
                try (InputStream in = new GZIPInputStream(Files.newInputStream(file))) {
                    new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().filter(l -> !l.isEmpty()).forEach(lines::add);
                }
            }
        }
        Collections.sort(lines);
        return lines;
    }

    /** NodeServer with these options (--stop, --import-atlas ...) beside the node; its exit code. */
    public int command(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(NodeServer.class.getName()));
        command.addAll(List.of(args));
        Process p = java(command.toArray(new String[0])).redirectOutput(dir.resolve("command.out").toFile()).start();
        if (!p.waitFor(90, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("NodeServer " + String.join(" ", args) + " still runs");
        }
        if ("--stop".equals(args[0]) && !node.waitFor(60, TimeUnit.SECONDS)) {
            throw new AssertionError("the node still runs after --stop");
        }
        return p.exitValue();
    }

    /** A JVM with the node's configuration first on the class path. */
    public ProcessBuilder java(String... args) {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "--add-opens", "java.base/java.lang=ALL-UNNAMED"));
        command.addAll(jvmArgs);
        command.addAll(List.of("-cp", conf + File.pathSeparator + System.getProperty("java.class.path")));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
    }

    /** The answer of the SQL front end, as a user reads it. */
    public String sql(String statement) {
        return sql(hivePort, null, statement);
    }

    /**
     * The answers of the SQL front end at the port to the statements, sent in one session after
     * the login line when there is one; a failure ends the text.
     */
    public static String sql(int port, String login, String... statements) {
        StringBuilder answer = new StringBuilder();
        try (Socket soc = new Socket("localhost", port);
             PrintWriter out = new PrintWriter(soc.getOutputStream(), true, StandardCharsets.UTF_8);
             BufferedReader in = new BufferedReader(new InputStreamReader(soc.getInputStream(), StandardCharsets.UTF_8))) {
            soc.setSoTimeout(30_000);
            if (login != null) {
                out.println(login);
            }
            for (String statement : statements) {
                answer(out, in, statement, answer);
            }
        } catch (Exception e) {
            answer.append(e);
        }
        return answer.toString();
    }

    /** Sends the statement in a session and reads its answer, up to its end or error line. */
    public static void answer(PrintWriter out, BufferedReader in, String statement, StringBuilder answer) throws IOException {
        out.println(statement);
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            answer.append(line).append('\n');
            if (line.startsWith("-- end") || line.startsWith("ERROR")) {
                break;
            }
        }
    }

    @Override
    public void close() {
        if (node != null) {
            node.descendants().forEach(ProcessHandle::destroyForcibly);
            node.destroyForcibly();
        }
    }

    /** Whether a server (PostgreSQL, S3Proxy) that the run started listens on the port of localhost. */
    public static boolean listens(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("localhost", port), 1000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The first of count consecutive ports free now. */
    public static int freePort(int count) throws Exception {
        while (true) {
            List<ServerSocket> sockets = new ArrayList<>();
            try {
                sockets.add(new ServerSocket(0));
                for (int i = 1; i < count; i++) {
                    sockets.add(new ServerSocket(sockets.get(0).getLocalPort() + i));
                }
                return sockets.get(0).getLocalPort();
            } catch (Exception e) {
                // one is taken: try others
            } finally {
                for (ServerSocket s : sockets) {
                    s.close();
                }
            }
        }
    }

    /** A file of the class path (src/main/resources), as text. */
    public static String resource(String name) throws Exception {
        try (InputStream in = ScriptedNode.class.getClassLoader().getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The node's JVM: NodeServer.main, then the script once the node serves. */
    public static void main(String[] args) throws Exception {
        NodeServer.main(args);
        for (long end = System.currentTimeMillis() + 90_000; !serves(); Thread.sleep(500)) {
            if (System.currentTimeMillis() > end) {
                System.exit(2);
            }
        }
        for (String line : Files.readAllLines(Path.of(System.getProperty("script")))) {
            boolean behind = line.startsWith("!");
            String statement = behind ? line.substring(1) : line;
            System.out.println(MARK + ">> " + statement);
            run(statement, behind).lines().forEach(l -> System.out.println(MARK + l));
        }
        System.out.println(MARK + "-- done");
    }

    /** Master has no node state to check before the clustering service sets one. */
    private static boolean serves() throws Exception {
        try {
            return !run("SHOW TABLES", false).startsWith("ERROR");
        } catch (NullPointerException e) {
            return false;
        }
    }

    /** The rows (tab-separated) and "-- end", or "ERROR ...". */
    private static String run(String statement, boolean behindLicenceCheck) throws Exception {
        Master master = Master.get();
        Request request = master.createRequest(statement, "");
        if (!request.hasError()) {
            if (behindLicenceCheck) {
                master.allocRequest(request);
                request.startTime();
                master.performRequest(request);
                request.close();
            } else {
                master.executeRequest(request);
            }
        }
        StringBuilder answer = new StringBuilder();
        if (request.hasError()) {
            answer.append("ERROR ").append(request.getErrorMessage());
        } else {
            for (List<Object[]> rows = request.getResults(1000); !rows.isEmpty(); rows = request.getResults(1000)) {
                for (Object[] row : rows) {
                    answer.append(Arrays.stream(row).map(String::valueOf).collect(Collectors.joining("\t"))).append('\n');
                }
            }
            answer.append("-- end");
        }
        if (behindLicenceCheck) {
            master.freeRequest(request);
        } else {
            request.cleanup();
        }
        return answer.toString();
    }
}
