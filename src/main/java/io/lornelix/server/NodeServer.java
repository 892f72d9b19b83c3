/*
 * Runs a cluster node process. main either performs one command-line action and exits, such as
 * dumping configuration, sending an admin command to the cluster, writing API credentials or
 * probing a file. Otherwise it validates configuration, registers this host as primary or
 * secondary master, and starts network listening and clustering. startServer creates the query
 * pool, the insert pool and the memory semaphore, so it must run before executeOnPool or
 * executeOnInsertPool. startCommandListener accepts admin connections on the node port plus one;
 * each must pass the key handshake in readKey before a command name is read and dispatched.
 * executeInsert and executeSendRow load row batches and stream subquery rows into tables, while
 * the volatile nbKill counter is shared between the stop path and the listener thread.
 */
package io.lornelix.server;

import io.lornelix.KillQueryManager;
import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.atlas.AtlasFactory;
import io.lornelix.conf.CommunicationConfiguration;
import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.conf.ConfLimitOptions;
import io.lornelix.conf.ConfNetworkOptions;
import io.lornelix.conf.ConfOptions;
import io.lornelix.conf.ConfOtherOptions;
import io.lornelix.conf.ConfSecurityOptions;
import io.lornelix.conf.DumpConfigAsCsv;
import io.lornelix.conf.DumpTemplate;
import io.lornelix.conf.LogConfiguration;
import io.lornelix.conf.WarehouseConfiguration;
import io.lornelix.digest.Digest;
import io.lornelix.exception.IndexTooBigException;
import io.lornelix.exec.Executor;
import io.lornelix.file.HadoopFile;
import io.lornelix.file.IO;
import io.lornelix.memory.MemoryListener;
import io.lornelix.monitor.authentication.Authentication;
import io.lornelix.monitor.services.diagnostic.DiagnosticService;
import io.lornelix.server.clustering.ClusteringService;
import io.lornelix.server.events.EventInfo;
import io.lornelix.server.events.EventList;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.events.QueryList;
import io.lornelix.server.net.NetworkManager;
import io.lornelix.server.net.NetworkManagerException;
import io.lornelix.server.operation.kill_query.KillQueryMasterOperation;
import io.lornelix.tree.SQL;
import io.lornelix.util.NamedThreadFactory;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.apache.hadoop.security.UserGroupInformation;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;

public class NodeServer {
    /**
     * Outcome of the readKey handshake: OK when every key byte matched and one more byte arrived,
     * BAD_KEY at the first mismatching byte, CLOSED when the stream ends early.
     */
    private enum ServerCheckOnConnection {
        OK, BAD_KEY, CLOSED
    }

    /**
     * Created lazily by getLogger because static helpers can run before main assigns it after the
     * startup checks.
     */
    private static        Logger          LOGGER;
    /**
     * Both pools stay null until startServer runs; executeOnPool or executeOnInsertPool called
     * earlier would throw NullPointerException.
     */
    private static        ExecutorService pool;
    private static        ExecutorService insertPool;
    /**
     * Fair semaphore whose permits come from INSERT_QUEUE_MEM_SIZE; each insert task holds its
     * memoryUsed permits from submission until it finishes, which bounds the total size of queued
     * inserts.
     */
    private static        Semaphore       MAX_INSERT_MEM_SIZE;
    /**
     * Incremented by stopCommand; volatile so the listener thread sees it and stops logging the
     * errors caused when the stop closes the server socket.
     */
    public volatile static int             nbKill = 0;

    final private Socket socket;

    NodeServer(Socket socket) {
        this.socket = socket;
    }

    public Socket getSocket() {
        return socket;
    }

    private static void logErrorVersionCheckOnConnect(Socket socket) {
        getLogger().error("Unable to read lornelix key and version for host (" + socket.getRemoteSocketAddress() + ")");
    }

    public static void executeInsert(int ipart, final Table table, final Object[] dims, final Object[] values, final Object[] aggregates, final Object[] countDistinct, final long nbRows, final int requestId) throws IOException, InterruptedException {
        Cluster.getInstance().getStatus().handleCriticalError();
        long now = System.nanoTime();
        UserGroupInformation ugi = HadoopFile.getUGI();
        if (ugi != null) {
            ugi.doAs((PrivilegedExceptionAction<Void>) () -> {
                table.insertRow(requestId, ipart, dims, values, aggregates, countDistinct, nbRows);
                return null;
            });
        } else {
            table.insertRow(requestId, ipart, dims, values, aggregates, countDistinct, nbRows);
        }
        MonitorLoading.getInstance().addInsert(System.nanoTime() - now);
    }

    /**
     * Streams rows for subquery subId of request uniqueId, sent from master imaster for node
     * inode, into the subquery's table. The finally block marks the subquery finished whether the
     * call succeeds, waits out, is killed or fails.
     */
    public static void executeSendRow(DataInputStream in, int imaster, int inode, int uniqueId, int subId) throws IOException {

        if (getLogger().isDebugEnabled())
            getLogger().debug("Receiving rows for request " + uniqueId + "." + subId + " @ " + imaster + "," + inode);


        ClusterRequests manager = Cluster.getInstance().getRequestManager();

        try {

            // A query already killed aborts at once with its kill message; the finally block still
            // marks its subqueries finished.
            KillQueryManager.KillContext killContext = KillQueryManager.getInstance().getKilled(uniqueId);
            if (null != killContext) {
                throw new IOException(killContext.getMessage());
            }


            SQL query = manager.getRequest(imaster, uniqueId, inode);
            // A request that is not yet registered may still be arriving, so it is polled for
            // below, unless it was banned earlier, in which case waiting is skipped.
            boolean isBanned = (query != null) ? false : manager.isBannedRequest(imaster, uniqueId, inode);

            int maxWait = ConfOtherOptions.TEMPO_WAIT_REQUEST.getInt();
            int count = 0;
            // count adds up the pause lengths. With maxWait 1000 the loop pauses at count 0, 50,
            // …, 1000 (21 pauses), then count 1050 exceeds maxWait and the request is banned. A
            // kill during the wait also ends the loop.
            while (query == null && !isBanned && !KillQueryManager.getInstance().isKilled(uniqueId)) {
                if (count > maxWait) {
                    // Banning lets later calls for the same request skip this wait through
                    // isBannedRequest.
                    manager.banRequest(imaster, uniqueId, inode);
                    getLogger().info("Fail retrieving request " + imaster + "@" + uniqueId + "@" + inode + " for sending row subId=" + subId);
                    break;
                }

                Executor.pause(50);
                count += 50;
                query = manager.getRequest(imaster, uniqueId, inode);
            }

            if (query != null) {
                try {
                    // subId is 1-based while getRootSubQuery takes a 0-based index, so subId 1
                    // selects the first root subquery.
                    SQL sqlSub = query.getRootSubQuery(subId - 1);

                    // Each row is preceded by one marker byte whose value is discarded; read
                    // returning -1 at end of stream ends the loop.
                    while (-1 != in.read()) {
                        sqlSub.getSubTable().sendRow(in, sqlSub.selectType, sqlSub.getMaskGroupByColumns());
                    }
                } catch (IndexTooBigException e) {
                    getLogger().info("Killing '" + uniqueId + "' on index too big.");

                    // An oversized index kills the whole query across the cluster with reason
                    // INDEX_TOO_BIG before the exception is rethrown to the caller.
                    KillQueryMasterOperation.execute(new KillQueryManager.KillContext(uniqueId,
                            KillQueryManager.KillReason.INDEX_TOO_BIG,
                            e.getMessage()));
                    throw e;
                }
            }
        } finally {
            // Marks this subquery finished on every SQL registered for the master and request id,
            // so each counts this sender as done even when no row arrived.
            List<SQL> sqls = manager.getRequests(imaster, uniqueId);
            if (getLogger().isDebugEnabled())
                getLogger().debug("Finishing subrequests  " + uniqueId + "." + subId + " @ " + imaster
                        + ", count=" + sqls.size());

            for (SQL sql : sqls) {
                sql.getRootSubQuery(subId - 1).subQueryFinished();
            }
        }
    }

    /**
     * Compares incoming bytes one at a time with the configured key's characters. For key "abc",
     * bytes a, b, x give BAD_KEY, while a, b followed by end of stream give CLOSED. After the key,
     * one more byte is read; only its presence is checked, not its value.
     */
    static ServerCheckOnConnection readKey(InputStream in) throws IOException {
        String key = CommunicationConfiguration.key();
        for (int n = 0; n < key.length(); n++) {
            int res = in.read();
            if (res == -1)
                return ServerCheckOnConnection.CLOSED;
            else if (res != key.charAt(n))
                return ServerCheckOnConnection.BAD_KEY;
        }

        int res = in.read();
        if (res == -1)
            return ServerCheckOnConnection.CLOSED;

        return ServerCheckOnConnection.OK;
    }

    /**
     * Pool sizes come from NODE_QUERIES and INSERT_POOL; the semaphore is fair, so blocked inserts
     * acquire memory in arrival order.
     */
    public static void startServer() {
        MAX_INSERT_MEM_SIZE = new Semaphore(ConfLimitOptions.INSERT_QUEUE_MEM_SIZE.getInt(), true);
        pool = Executors.newFixedThreadPool(ConfBaseOptions.NODE_QUERIES.getInt(), new NamedThreadFactory("NodeServer"));
        insertPool = Executors.newFixedThreadPool(ConfOtherOptions.INSERT_POOL.getInt(), new NamedThreadFactory("NodeServerInsert"));
    }


    /**
     * Runs startServer on a new thread so the caller does not block; the pools may not exist yet
     * when this returns.
     */
    public static void startServerBack() {
        new Thread() {
            public void run() {
                startServer();
            }
        }.start();
    }

    /**
     * Listens on NODE_PORT plus one. The outer loop recreates the server socket after any failure
     * other than a bind error, waiting 2000 between attempts and rereading the port each time. A
     * bind error ends the process with status 1.
     */
    public static void startCommandListener() {
        new Thread("CommandListener") {
            public void run() {
                while (true) {
                    int nodePort = ConfBaseOptions.NODE_PORT.getInt();
                    try {
                        //noinspection ConstantConditions
                        try (ServerSocket server = SocketManager.getInstance().createServer(nodePort + 1)) {
                            while (true) {
                                Socket soc = server.accept();
                                // Each connection gets its own thread, so a long command such as
                                // ACK_KILL, which waits for a kill, does not block accept.
                                new Thread("CommandHandler") {
                                    public void run() {
                                        //----------------------------------------------------------
                                        //we launch the command threads on another thread for waiting others solicitations
                                        //----------------------------------------------------------
                                        handleCommand(soc, server);
                                    }
                                }.start();
                            }
                        }
                    } catch (BindException e) {
                        getLogger().error("Another process is using the port " + (nodePort + 1) + ". You have to kill this process in order to run Indexima node.");
                        System.exit(1);
                    } catch (Exception e) {
                        // Errors are logged only while no stop is in progress, since stopCommand
                        // closes the server socket and makes accept throw.
                        if (nbKill == 0)
                            getLogger().error("NodeServer error.", e);
                    }
                    Executor.pause(2000);
                }
            }
        }.start();
    }

    /**
     * A CLOSED handshake logs nothing; in every case the finally block closes the socket.
     */
    private static void handleCommand(Socket soc, ServerSocket server) {
        try (DataInputStream in = new DataInputStream(soc.getInputStream())) {
            switch (readKey(in)) {
                case OK:
                    handleCommand(in, soc, server);
                    break;
                case BAD_KEY:
                    logErrorVersionCheckOnConnect(soc);
                    break;

            }
        } catch (IOException e) {
            getLogger().error("NodeServer error.", e);
        } finally {
            IO.close(soc);
        }
    }

    private static void handleCommand(DataInputStream in, Socket soc, ServerSocket server) throws IOException {
        // valueOf throws IllegalArgumentException for a name that is not an AdminCommand constant.
        String com = IO.loadString(in);

        ClusterCommands.AdminCommand cmd = ClusterCommands.AdminCommand.valueOf(com);
        switch (cmd) {
            case STOP:
                stopCommand(soc, server);
                break;
            case LOG:
                logCommand(in, soc);
                break;
            case GC:
                // GC writes no reply to the client.
                new MemoryListener().forceUnload();
                break;
            case THREADDUMP:
                threadDumpCommand(soc);
                break;
            case PURGE_LOG:
                purgeLog(soc);
                break;
            case ARCH_INFO:
                archInfoCommandCommand(soc);
                break;
            case GC_INFO:
                gcInfoCommandCommand(soc);
                break;
            case VERSION:
                versionCommand(soc);
                break;
            case IOSTAT:
                iostatCommand(soc);
                break;
            case KILL:
                killQueryCommand(in, soc);
                break;
            case ACK_KILL:
                ackKillQueryCommand(in, soc);
                break;
            case IMPORT_ATLAS:
                executeImportAtlas(in);
                break;
            case SWAP:
                executeSwap(in);
                break;
        }
    }

    /**
     * synchronized so swaps from concurrent connections run one at a time. All four fields are
     * read in wire order even though imaster is not used afterwards.
     */
    private synchronized static void executeSwap(DataInputStream in) throws IOException {
        int imaster = IO.readInt(in);
        String vtableName = IO.loadString(in);
        String indexName = IO.loadString(in);
        String partition = IO.loadString(in);

        // The name must be "schema.table"; for example "sales.orders" gives schema "sales" and
        // table "orders". An unknown table is ignored.
        String[] parts = vtableName.split("\\.");
        VTable vtable = Schemas.getVTable(parts[0], parts[1]);
        if (vtable != null) {
            // Partition "all", in any letter case, swaps every partition; any other text is parsed
            // as a partition number, and non-numeric text throws NumberFormatException.
            if (partition.equalsIgnoreCase("all")) {
                vtable.swap(indexName);
            } else {
                vtable.swap(indexName, Integer.parseInt(partition));
            }
        }
    }

    private static void killQueryCommand(DataInputStream in, Socket soc) throws IOException {

        // we read all the args
        int imaster = IO.readInt(in);
        int queryId = IO.readInt(in);
        String user = IO.loadString(in);
        String reason = IO.loadString(in);
        // forceKill arrives as text; only "true", in any case, gives true.
        boolean forceKill = Boolean.parseBoolean(IO.loadString(in));

        QueryInfo last = null;
        // When several entries share the id, the last one in list order is the one killed. No
        // reply is written to the client.
        for (QueryInfo q : QueryList.getCurrent().getList()) {
            if (q.getUniqueId() == queryId) last = q;
        }
        if (last != null) {
            try {
                last.kill(user, reason, forceKill);
            } catch (IOException ex) {
                getLogger().error("Fail killing query.", ex);
            }
        }
    }

    /**
     * Blocks until KillQueryManager reports the kill done, then replies "OK"; closing the stream
     * also closes the socket's output.
     */
    private static void ackKillQueryCommand(DataInputStream in, Socket soc) throws IOException {

        int uniqueId = IO.readInt(in);

        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(soc.getOutputStream()))) {
            KillQueryManager.waitKill(uniqueId);
            IO.save(out, "OK");

        }
    }

    private static void versionCommand(Socket soc) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(soc.getOutputStream()))) {
            IO.save(out, Cluster.readProductVersion());
        }
    }

    /**
     * Replies with fixed text and gathers no statistics.
     */
    private static void iostatCommand(Socket soc) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(soc.getOutputStream()))) {
            IO.save(out, "No more supported");

        }
    }

    /**
     * name is a file path. The client gets "OK" followed by the file's content, read through IO's
     * compressed-format stream, until end of stream; if the file is absent it gets "NOK".
     */
    private static void logCommand(DataInputStream in, Socket soc) throws IOException {
        String name = IO.loadString(in);
        try (OutputStream out = new BufferedOutputStream(soc.getOutputStream())) {
            if (IO.fileExists(name)) {
                IO.save(out, "OK");
                try (InputStream logFile = IO.getInputStreamFromCompressedFormat(name)) {
                    IO.transfer(null, null, logFile, out);
                }
            } else
                IO.save(out, "NOK");
        }
    }

    /**
     * Rolls over the appender named FileAppender. The reply is "OK" even when no such rolling
     * appender exists, "NOK" only on an exception, and it is always sent from the finally block.
     */
    private static void purgeLog(Socket soc) throws IOException {
        String message = "OK";
        try {
            LoggerContext context = (LoggerContext) LogManager.getContext(false);
            Appender appender = context.getConfiguration().getAppender("FileAppender");
            if (appender instanceof RollingFileAppender) {
                ((RollingFileAppender) appender).getManager().rollover();
                getLogger().info("Backup current log file and create a new one");
            } else {
                getLogger().info("There is no file appender named FileAppender. We can't purge logs.");
            }
        } catch (Exception e) {
            getLogger().warn("Can't delete rollover current log file ", e);
            message = "NOK";
        } finally {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(soc.getOutputStream()))) {
                IO.save(out, message);
                out.flush();
            }
        }
    }

    /**
     * Replies with one boolean saying whether this host is the primary master, then the thread
     * dump bytes until the stream closes; getBytes uses the platform default charset.
     */
    private static void threadDumpCommand(Socket soc) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(soc.getOutputStream()))) {
            out.writeBoolean(Cluster.getInstance().getHost().isPrimaryMaster());
            IO.transfer(null, null, new ByteArrayInputStream(DiagnosticService.generateThreadDump().getBytes()), out);
        }
    }

    private static void archInfoCommandCommand(Socket soc) throws IOException {

        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(soc.getOutputStream()))) {
            IO.save(out, DiagnosticService.generateArchInfo());
        }
    }

    private static void gcInfoCommandCommand(Socket soc) throws IOException {

        try (ClientChannel out = new ClientChannel(soc, new DataOutputStream(new BufferedOutputStream(soc.getOutputStream())))) {
            IO.save(out.getOutputStream(), DiagnosticService.generateGCInfo());
        }
    }

    /**
     * Only the primary master imports. On other hosts it returns before reading the
     * deleteNonExisting flag, so that byte stays unread.
     */
    private static void executeImportAtlas(DataInputStream in) throws IOException {

        if (!Cluster.getInstance().getHost().isPrimaryMaster()) return;
        boolean deleteNonExisting = in.readBoolean();
        AtlasFactory.getInstance().getWarehouseImporter().importWarehouse(deleteNonExisting);
    }

    /**
     * Records a cluster stop event. nbKill++ compares the old value, so only the first stop saves
     * state and shuts things down, while later stops skip straight to exit.
     */
    private static void stopCommand(Socket soc, ServerSocket server) {
        EventList.addAndCreate(new EventInfo(EventInfo.EventType.CLUSTER_STOP));
        getLogger().info("Received a stop command, now stopping the node...");

        if (nbKill++ == 0) {
            try {
                UserGroupInformation ugi = HadoopFile.getUGI();
                if (ugi != null) {
                    ugi.doAs((PrivilegedExceptionAction<Void>) () -> {
                        // Saving runs under the Hadoop login identity when one exists, matching
                        // how inserts access files.
                        Cluster.getInstance().saveAll();
                        return null;
                    });
                } else {
                    Cluster.getInstance().saveAll();
                }
                getLogger().info("Shutting down executor pools...");
                // shutdown lets already queued tasks run but rejects new ones; executeOnPool
                // checks isShutdown for that reason.
                pool.shutdown();
                insertPool.shutdown();
                getLogger().info("Stopping Hive...");
                Cluster.getInstance().getServices().stopServices();
                getLogger().info("Closing sockets...");
                // The "OK" reply is written before the sockets are closed in the finally block,
                // even if writing it fails.
                try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(soc.getOutputStream()))) {
                    IO.save(out, "OK");
                    out.flush();
                } finally {
                    IO.close(soc);
                    IO.close(server);
                }
            } catch (Exception e) {
                getLogger().error("Error during stop.", e);
            }
            Executor.pause(1000);
        }
        // Exits with status 0 even after an error during stop or on a repeated stop command.
        System.exit(0);
    }

    /**
     * Exact, case-sensitive match against any argument position.
     */
    private static boolean hasOption(String opt, String[] arg) {
        for (String s : arg)
            if (opt.equals(s))
                return true;

        return false;
    }

    /**
     * Returns the argument that follows the option. ["--port","9000"] gives "9000", while
     * ["--port"] or an absent option gives null.
     */
    private static String getOption(String opt, String[] arg) {
        for (int i = 0; i < arg.length; i++) {
            if (opt.equals(arg[i]) && i + 1 < arg.length)
                return arg[i + 1];
        }
        return null;
    }

    /**
     * Lazily created so static helpers can log even when main has not run.
     */
    private static Logger getLogger() {
        if (LOGGER == null) LOGGER = LogManager.getLogger(NodeServer.class);
        return LOGGER;
    }

    public static void main(String[] arg) throws IOException {

        //----------------------------------------------------------------------
        // We initialize the logging system
        //----------------------------------------------------------------------
        LogConfiguration.initLog();

        // The dump options run before the warehouse configuration and startup checks.
        if (hasOption("--dump-config-csv", arg)) {
            String outputPath = getOption("--dump-config-csv", arg);
            DumpConfigAsCsv.dump(outputPath);
            System.exit(0);
        }

        if (hasOption("--dump-template", arg)) {
            String outputPath = getOption("--dump-template", arg);
            DumpTemplate.dump(outputPath);
            System.exit(0);
        }

        //----------------------------------------------------------------------
        // We are now doing all the checks possible
        //----------------------------------------------------------------------
        WarehouseConfiguration.getInstance().init();
        StartupChecks.checkMandatoryFiles();
        StartupChecks.checkWorkingDirectoriesAreUsable();
        StartupChecks.checkConfigurationProperties();
        StartupChecks.checkConfigurationValidity();

        // Reassigned after the checks; any logger created earlier through getLogger is replaced.
        LOGGER = LogManager.getLogger(NodeServer.class);

        // Client-mode options send one admin command to the cluster and exit without starting a
        // node.
        if (hasOption("--gc", arg)) {
            Cluster.getInstance().getCommands().sendCommandLine(ClusterCommands.AdminCommand.GC, 0, null);
            System.exit(0);
        }

        if (hasOption("--stop", arg)) {
            String node = getOption("--stop", arg);
            // A named node must be known to the cluster; without a name, STOP goes out through
            // sendCommandLine.
            if (node != null && !Cluster.getInstance().getNodes().hasNode(node)) {
                getLogger().error("Node \"" + node + "\" doesn't exist.");
                System.exit(1);
            }

            // With no node name, the wait is passed to sendCommandLine; for a single node, the
            // pause happens here after sendAdmin.
            int waitMS = 1000;
            if (node == null) {
                Cluster.getInstance().getCommands().sendCommandLine(ClusterCommands.AdminCommand.STOP, waitMS, null);
            } else {
                Cluster.getInstance().getCommands().sendAdmin(node, ClusterCommands.AdminCommand.STOP, null, true);
                Executor.pause(waitMS);
            }
            System.exit(0);
        }

        if (hasOption("--version", arg)) {
            Cluster.getInstance().getCommands().sendCommandLine(ClusterCommands.AdminCommand.VERSION, 0, null);
            System.exit(0);
        }


        if (hasOption("--iostat", arg)) {
            Cluster.getInstance().getCommands().sendCommandLine(ClusterCommands.AdminCommand.IOSTAT, 0, null);
            System.exit(0);
        }

        if (hasOption("--import-atlas", arg)) {
            Cluster.getInstance().getCommands().sendCommandLine(ClusterCommands.AdminCommand.IMPORT_ATLAS, 0, new Object[]{Boolean.FALSE});
            System.exit(0);
        }

        if (hasOption("--import-atlas-clean", arg)) {
            Cluster.getInstance().getCommands().sendCommandLine(ClusterCommands.AdminCommand.IMPORT_ATLAS, 0, new Object[]{Boolean.TRUE});
            System.exit(0);
        }

        if (hasOption("--gen-api-key", arg)) {
            generateApiKey(arg);
            System.exit(0);
        }

        if (hasOption("--gen-new-api-key", arg)) {
            generateNewApiKey(arg);
            System.exit(0);
        }

        if (hasOption("--getfile", arg)) {
            getFile(arg);
            System.exit(0);
        }

        if (hasOption("--swap", arg)) {
            // Sends only when exactly four arguments are given, taking arg[1..3] by position, so
            // the flag is expected first; any other count exits without sending.
            if (arg.length == 4) {
                Cluster.getInstance().getCommands().sendCommandLine(ClusterCommands.AdminCommand.SWAP, 0, new Object[]{arg[1], arg[2], arg[3]});
            }
            System.exit(0);
        }

        // The YARN flag only adds a startup log line below.
        boolean isStartedFromYarn = hasOption("--yarn", arg);

        int port = initNodePort(arg);

        String myHostName = retrieveHostname(arg, port);

        String masterHost = retrievePrimaryHostname(arg, port);

        // Compares the normalized "host:port" strings. With --host a, --attach a and port 9000,
        // both become "a:9000", so this node is the primary; "a" and a fully qualified form of it
        // would differ.
        String type = myHostName.equals(masterHost) ? "Primary Master" : "Secondary Master";

        getLogger().info("***** Starting indexima " + type + " node *********************");
        getLogger().info("***** Running version " + Cluster.readProductVersion());
        getLogger().info("***** Cluster size " + Cluster.getInstance().getNodes().getRunningNodeCount());
        getLogger().info("***** Using port " + port);
        getLogger().info("***** Warehouse " + WarehouseConfiguration.getInstance().getFullName());
        ConfOptions.dumpAtStartup();
        if (isStartedFromYarn) {
            getLogger().info("***** Deployed in YARN containers");
        }

        getLogger().info("***** Started on host name '" + myHostName + "'");
        Cluster.getInstance().getHost().setHostName(myHostName);
        Cluster.getInstance().getHost().setPrimaryHostName(masterHost);

        Cluster.getInstance().getNodes().addHost(myHostName);
        if (!myHostName.equals(masterHost)) {
            Cluster.getInstance().getHost().setPrimaryMaster(false);
        } else {
            Cluster.getInstance().getHost().setPrimaryMaster(true);
        }

        // Network listening starts before clustering is configured with this host and the primary.
        startListening();

        ClusteringService.instance().configure(myHostName, masterHost);

    }

    /**
     * An override set here is seen by every later NODE_PORT read, including the command listener's
     * port plus one.
     */
    private static int initNodePort(String[] args) {
        String port = getOption("--port", args);
        if (port != null) {
            ConfBaseOptions.NODE_PORT.setOverride(port);
        }
        return ConfBaseOptions.NODE_PORT.getInt();
    }

    /**
     * A missing --host ends the process with status 1. A value without a colon gets the node port
     * appended: "node1" with port 9000 gives "node1:9000", while "node1:9100" is kept as it is.
     */
    private static String retrieveHostname(String[] args, int port) {
        String hostname = getOption("--host", args);

        if (hostname == null) {
            getLogger().error("No host parameter given, aborting launch.");
            System.exit(1);
        }

        return -1 == hostname.indexOf(':') ? hostname + ":" + port : hostname;
    }

    /**
     * Same rules as retrieveHostname, applied to --attach, which names the primary master.
     */
    private static String retrievePrimaryHostname(String[] args, int port) {
        String primaryHostname = getOption("--attach", args);

        if (primaryHostname == null) {
            getLogger().error("No attach parameter given, aborting launch.");
            System.exit(1);
        }

        return -1 == primaryHostname.indexOf(':') ? primaryHostname + ":" + port : primaryHostname;
    }

    /**
     * A failure to start the network manager is logged and does not stop the node from starting.
     */
    public static void startListening() {
        if (ConfNetworkOptions.ENABLE.getBoolean()) {
            try {
                NetworkManager networkManager = NetworkManager.instance();
                networkManager.startListening();
            } catch (NetworkManagerException e) {
                getLogger().error("Failed to properly start network manager", e);
            }
        } else {
            getLogger().debug("Network manager is disabled");
        }

    }


    /**
     * 16 random bytes encode in Base64 to a 24-character key ending in "==", which is then written
     * out like a configured key.
     */
    private static void generateNewApiKey(String[] args) {
        SecureRandom random = new SecureRandom();
        byte data[] = new byte[16];
        random.nextBytes(data);
        String genKey = new String(Base64.getEncoder().encode(data));
        generateApiKey(genKey, args);
    }


    /**
     * User and path are the last two arguments. With impersonation enabled, the read runs as a
     * proxy user over the Hadoop login identity, and an interruption is ignored.
     */
    private static void getFile(String[] args) throws IOException {
        new Authentication();
        String user = args[args.length - 2];
        String file = args[args.length - 1];

        getLogger().info("get file (" + file + ") with user (" + user + ")");

        HadoopFile.initLogin();
        if (ConfSecurityOptions.IMPERSONATION.getBoolean()) {
            UserGroupInformation ugi = UserGroupInformation.createProxyUser(user, HadoopFile.getUGI());
            getLogger().info("get file: " + ugi);

            try {
                ugi.doAs((PrivilegedExceptionAction<Void>) () -> {
                    getFile(user, file);
                    return null;
                });
            } catch (InterruptedException ignored) {
            }

        } else {
            getFile(user, file);
        }

    }

    /**
     * Reads at most 64 bytes as an access probe and logs only the count; failures are logged, not
     * thrown.
     */
    private static void getFile(String user, String filename) {
        byte[] data = new byte[64];
        try {
            InputStream is = IO.getInputStream(filename);
            try {
                int res = is.read(data);
                if (res != -1) {
                    getLogger().info("read: bytes (" + res + ")");
                }
            } finally {
                if (is != null) is.close();
            }
        } catch (Exception e) {
            getLogger().error("unable to read file user: (" + user + ")  path: (" + filename + ") ", e);
        }
    }

    /**
     * Reuses the key already configured for the monitor API.
     */
    private static void generateApiKey(String[] args) {
        String genKey = ConfSecurityOptions.MONITOR_API_KEY.getString();
        generateApiKey(genKey, args);
    }

    /**
     * Writes generated-credentials.txt in the working directory, replacing any existing file.
     * Arguments from index 1 onwards are treated as user names, each paired with
     * Digest.generate(user, key); failures are only logged.
     */
    private static void generateApiKey(String genKey, String[] args) {
        String filename = "generated-credentials.txt";
        File file = new File(filename);

        getLogger().info("Generating api credentials: (" + file.getAbsolutePath() + ")");
        try {
            try (PrintWriter out = new PrintWriter(file)) {
                out.println("## Generated " + new Date());
                out.println("## monitor.api.key should be put in lornelix.conf");
                out.println("## user key may be used like that: curl -v http://localhost:9999/api/get/queries --header \"Authorization: Digest key\"");
                out.println();
                out.println("monitor.api.key=" + genKey);
                out.println();

                if (args.length >= 2) {
                    for (int i = 1; i < args.length; i++) {
                        String user = args[i];
                        String keyForUser = Digest.generate(user, genKey);
                        out.println(user + "=" + keyForUser);
                    }
                }
            }
        } catch (Exception e) {
            getLogger().error("Unable to generate api key", e);
        }
    }

    /**
     * Tasks submitted after shutdown are dropped without an error.
     */
    public static void executeOnPool(Runnable runnable) {
        if (!pool.isShutdown())
            pool.execute(runnable);
    }

    /**
     * The caller blocks until memoryUsed permits are free. With 100 permits, two tasks of 60 each
     * mean the second waits until the first finishes and releases its 60 in the finally block,
     * which runs even when the task throws.
     */
    public static void executeOnInsertPool(Runnable runnable, int memoryUsed) throws InterruptedException {
        //execute only if there is enough space in queue
        MAX_INSERT_MEM_SIZE.acquire(memoryUsed);
        insertPool.execute(() -> {
            try {
                runnable.run();
            } finally {
                MAX_INSERT_MEM_SIZE.release(memoryUsed);
            }
        });
    }
}
