// Stand-in for the embedded HiveServer2 (the SQL front end). It listens on loopback at the port
// that hive-site.xml names (hive.server2.thrift.port) and takes one SQL statement per line; each
// statement goes through the link set on MasterHook: the request is created, executed, its schema,
// rows and error are read, then it is cleaned up. The answer is the column titles and the rows,
// tab-separated, then an end line; or an error line. Try it with `nc localhost PORT`.
package io.lornelix.hive.frontend;

import io.lornelix.hive.IAuthentication;
import io.lornelix.hive.IMaster;
import io.lornelix.hive.IMasterLink;
import io.lornelix.hive.IRequest;
import io.lornelix.hive.MasterHook;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.hadoop.conf.Configuration;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SqlFrontEnd {

    private static final Logger LOGGER = LogManager.getLogger(SqlFrontEnd.class);

    public static final String PORT_KEY = "hive.server2.thrift.port";
    public static final String AUTHENTICATION_KEY = "hive.server2.authentication";
    public static final String END_LINE = "-- end";
    public static final String ERROR_PREFIX = "ERROR: ";
    private static final long FETCH_SIZE = 10_000L;

    private final int port;
    private final boolean login;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private volatile ServerSocket server;
    private ExecutorService sessions;

    public SqlFrontEnd(int port, boolean login) {
        this.port = port;
        this.login = login;
    }

    /**
     * Built from hive-site.xml on the classpath: its port, and a login line first when its
     * authentication is CUSTOM.
     */
    public static SqlFrontEnd fromHiveSite() {
        Configuration conf = new Configuration(false);
        conf.addResource("hive-site.xml");
        return new SqlFrontEnd(conf.getInt(PORT_KEY, 10000), "CUSTOM".equalsIgnoreCase(conf.getTrimmed(AUTHENTICATION_KEY, "NONE")));
    }

    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        server = socket;
        sessions = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "SqlFrontEndSession");
            t.setDaemon(true);
            return t;
        });
        Thread acceptor = new Thread(this::accept, "SqlFrontEnd");
        acceptor.setDaemon(true);
        acceptor.start();
        LOGGER.info("SQL front end listening on " + socket.getLocalSocketAddress());
    }

    public synchronized void stop() {
        if (server == null) {
            return;
        }
        try {
            server.close();
        } catch (IOException e) {
            LOGGER.warn("Closing the SQL front end failed", e);
        }
        for (Socket client : clients) {
            try {
                client.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
        sessions.shutdownNow();
        server = null;
    }

    private void accept() {
        ServerSocket socket = server;
        while (socket != null && !socket.isClosed()) {
            try {
                Socket client = socket.accept();
                clients.add(client);
                sessions.execute(() -> serve(client));
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    LOGGER.warn("SQL front end accept failed", e);
                }
            }
        }
    }

    private void serve(Socket client) {
        String ip = client.getInetAddress().getHostAddress();
        try (Socket c = client;
             BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(new OutputStreamWriter(c.getOutputStream(), StandardCharsets.UTF_8), true)) {
            String user = "";
            String password = "";
            if (login) {
                String[] credentials = String.valueOf(in.readLine()).trim().split("\\s+", 2);
                user = credentials[0];
                password = credentials.length > 1 ? credentials[1] : "";
                IAuthentication authentication = MasterHook.getInstance().getAuthentication();
                try {
                    if (authentication == null) {
                        throw new IOException("no authentication available");
                    }
                    authentication.authenticate(user, password);
                } catch (IOException e) {
                    out.println(ERROR_PREFIX + "login refused: " + e.getMessage());
                    return;
                }
            }
            String line;
            while ((line = in.readLine()) != null) {
                String sql = line.trim();
                if (sql.endsWith(";")) {
                    sql = sql.substring(0, sql.length() - 1).trim();
                }
                if (!sql.isEmpty()) {
                    execute(sql, user, password, ip, out);
                }
            }
        } catch (IOException e) {
            LOGGER.debug("SQL front end session ended", e);
        } finally {
            clients.remove(client);
        }
    }

    /**
     * Runs one statement and writes its answer.
     */
    void execute(String sql, String user, String password, String ip, PrintWriter out) {
        IMasterLink link = MasterHook.getInstance().getLink();
        if (link == null) {
            out.println(ERROR_PREFIX + "the node is not started");
            return;
        }
        IRequest request = null;
        try {
            IMaster master = link.getMaster();
            request = master.createRequest(sql, user, password, ip);
            master.executeRequest(request);
            String error = request.getErrorMessage();
            if (error != null && !error.isEmpty()) {
                out.println(ERROR_PREFIX + oneLine(error));
                return;
            }
            String[][] schema = request.getSchema();
            if (schema != null && schema.length > 0) {
                StringBuilder titles = new StringBuilder();
                for (int i = 0; i < schema.length; i++) {
                    titles.append(i == 0 ? "" : "\t").append(schema[i][0]);
                }
                out.println(titles);
            }
            long count = 0;
            List<Object[]> rows;
            while (!(rows = request.getResults(FETCH_SIZE)).isEmpty()) {
                for (Object[] row : rows) {
                    StringBuilder text = new StringBuilder();
                    for (int i = 0; i < row.length; i++) {
                        text.append(i == 0 ? "" : "\t").append(row[i] == null ? "NULL" : oneLine(row[i].toString()));
                    }
                    out.println(text);
                    count++;
                }
            }
            error = request.getErrorMessage();
            if (error != null && !error.isEmpty()) {
                out.println(ERROR_PREFIX + oneLine(error));
            } else {
                out.println(END_LINE + " (" + count + (count == 1 ? " row)" : " rows)"));
            }
        } catch (Exception e) {
            LOGGER.warn("Statement failed: " + sql, e);
            out.println(ERROR_PREFIX + oneLine(String.valueOf(e.getMessage())));
        } finally {
            if (request != null) {
                try {
                    request.cleanup();
                } catch (RuntimeException e) {
                    LOGGER.warn("Cleanup failed", e);
                }
            }
        }
    }

    private static String oneLine(String text) {
        return text.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
    }
}
