/*
 * Sends administrative commands to cluster nodes over a socket on each node's port plus one, and
 * logs whatever reply a command expects. The public sendAdmin overloads choose the target list:
 * configured nodes, or the started-nodes file for command-line use. The list overload either runs
 * each node's send at once or collects them for the shared pool and waits for all of them. The
 * per-node sendAdmin writes the communication key, the command name and the encoded arguments,
 * then reads a reply string for acknowledged, VERSION and IOSTAT commands. purgeLog is a separate
 * static path that sends PURGE_LOG and checks the reply for OK.
 */
package io.lornelix.server;

import io.lornelix.Base;
import io.lornelix.conf.CommunicationConfiguration;
import io.lornelix.exec.Executor;
import io.lornelix.file.IO;
import io.lornelix.util.NamedThreadFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClusterCommands {

    protected static final Logger LOGGER = LogManager.getLogger(ClusterCommands.class);

    public enum AdminCommand {
        STOP,
        LOG,
        THREADDUMP,
        ARCH_INFO,
        GC_INFO,
        PURGE_LOG,
        GC,
        VERSION,
        IOSTAT,
        KILL,
        ACK_KILL,
        IMPORT_ATLAS,
        SWAP
    }

    /**
     * After sending one of these commands, sendAdmin blocks reading one acknowledgement string
     * from the node before it returns.
     */
    private static final Set<AdminCommand> ACKNOWLEDGE = EnumSet.of(AdminCommand.STOP, AdminCommand.ACK_KILL);

    /**
     * Cached pool shared by every parallel send; threads are created on demand, so a parallel call
     * over N nodes can have N sends in flight at once.
     */
    private final ExecutorService adminCommandPool = Executors.newCachedThreadPool(new NamedThreadFactory("Admin_Command"));

    public void sendAdmin(AdminCommand com, int waitMS, Object[] arg, boolean parallel) {
        sendAdmin(com, waitMS, arg, false, parallel);
    }

    /**
     * The pause runs only after the list overload returns, which in parallel mode is after every
     * node's send has finished.
     */
    public void sendAdmin(AdminCommand com, int waitMS, Object[] arg, boolean useConsole, boolean parallel) {
        sendAdmin(Cluster.getInstance().getNodes().getConfiguredNodes(), com, arg, useConsole, parallel);
        Executor.pause(waitMS);
    }

    /**
     * Null entries are skipped, since the configured list can hold empty slots (see
     * ClusterNodes.addHost).
     */
    protected void sendAdmin(List<String> nodes, AdminCommand com, Object[] arg, boolean useConsole, boolean parallel) {
        List<Runnable> commands = new ArrayList<>();

        for (String s : nodes) {
            if (s == null) {
                continue;
            }

            Runnable command = () -> sendAdmin(s, com, arg, useConsole);

            if (parallel) {
                commands.add(command);
            } else {
                command.run();
            }
        }

        // In sequential mode commands stays empty, so this submits nothing and returns at once.
        sendAdminCommandInParallel(commands);
    }

    /**
     * All commands are submitted before any is waited on, so the sends overlap.
     */
    private void sendAdminCommandInParallel(List<Runnable> commands) {
        // Calling get function on futures allows to wait the end of all commands
        List<Future<?>> futures = commands.stream()
                .map(adminCommandPool::submit)
                .collect(Collectors.toList());
        // One node's failure is logged and the loop moves on to the next future; an interrupt
        // stops the waiting and restores the flag, but already submitted sends keep running.
        for (Future<?> future : futures) {
            try {
                future.get();
            } catch (InterruptedException e) {
                LOGGER.error("InterruptedException while sending command");
                Thread.currentThread().interrupt();
                break;
            } catch (ExecutionException e) {
                LOGGER.error("error while processing command", e);
            }
        }
    }

    public void sendCommandLine(AdminCommand com, int waitMS, Object[] arg) {
        doSendCommandLine(com, waitMS, arg);
    }

    /**
     * Targets only nodes recorded in the started-nodes file, always in parallel, and reports
     * through the console logger.
     */
    protected void doSendCommandLine(AdminCommand com, int waitMS, Object[] arg) {
        sendAdmin(Cluster.getInstance().getNodes().getStartedNodes(), com, arg, true, true);
        Executor.pause(waitMS);
    }

    /**
     * The write order key, command name, arguments is the wire protocol the node reads back. No
     * exception leaves this method; each one is logged by type.
     */
    public void sendAdmin(String node, AdminCommand com, Object[] arg, boolean useConsole) {
        Logger logger = useConsole ? Base.CONSOLE_LOGGER : LOGGER;
        String host = Cluster.getHost(node);
        int port = Cluster.getPort(node);
        logger.info("Sending '" + com + "' to " + node);
        // Admin traffic goes to the node's port plus one, e.g. a node on 9000 is contacted on
        // 9001.
        try (Socket soc = SocketManager.getInstance().createSocket(host, port + 1);
             ClientChannel out = new ClientChannel(soc, new DataOutputStream(new BufferedOutputStream(soc.getOutputStream())));
             DataInputStream in = new DataInputStream(new BufferedInputStream(soc.getInputStream()))) {
            IO.save(out.getOutputStream(), CommunicationConfiguration.key());
            IO.save(out.getOutputStream(), com.name());
            writeArgs(out.getOutputStream(), arg);
            // Both streams are buffered, so without this flush the command could sit unsent while
            // the code below blocks waiting for the node's reply.
            out.flush();
            if (ACKNOWLEDGE.contains(com)) {
                logger.info("Waiting ack on '" + com + "' from " + node);
                String ack = IO.loadString(in);
                logger.info("Acknowledge '" + com + "' from '" + node + "' : " + ack);
            }

            if (com == AdminCommand.VERSION){
                String version = IO.loadString(in);
                logger.info("Node: (" + node + ") Version: (" + version + ")");
            }
            if (com == AdminCommand.IOSTAT){
                String iostats = IO.loadString(in);
                logger.info("IO: Node: (" + node + ")");
                logger.info(iostats);
            }
        } catch (Exception e) {
            // An unreachable node is logged at info level only, so a down node does not raise
            // errors.
            if (e instanceof ConnectException) {
                String error = "Error for '" + node + "' on command '" + com + "'. Node is unreachable.";
                logger.info(error);
            } else if (e instanceof EOFException) {
                String error = "Error for '" + node + "' on command '" + com + "'. Check version number on each nodes.";
                logger.error(error);
            } else {
                String error = "Error for '" + node + "' on command '" + com + "'.";
                logger.info(error, e);
            }
        }
    }

    /**
     * Null writes nothing. A single argument is written bare with no count, otherwise an int count
     * comes first, e.g. {5, true} writes int 2, int 5, boolean true, while {5} writes only int 5
     * and an empty array writes int 0.
     */
    private static void writeArgs(DataOutputStream out, Object[] arg) throws IOException {
        if (arg == null) {
            return;
        }

        if (arg.length == 1) {
            writeArg(out, arg[0]);
        } else {
            out.writeInt(arg.length);
            for (Object o : arg) {
                writeArg(out, o);
            }
        }
    }

    /**
     * Integers and Booleans use the fixed DataOutput encodings; any other type is sent as its
     * toString text through IO.save.
     */
    private static void writeArg(DataOutputStream out, Object arg) throws IOException {
        if (arg instanceof Integer) {
            out.writeInt((Integer) arg);
        } else if (arg instanceof Boolean) {
            out.writeBoolean((Boolean) arg);
        } else {
            IO.save(out, arg.toString());
        }
    }

    /**
     * Unlike sendAdmin, this sends no arguments, always reads a reply and lets IOExceptions reach
     * the caller; a reply other than OK, compared ignoring case, only logs a warning.
     */
    public static void purgeLog(String node) throws IOException {
        String host = Cluster.getHost(node);
        int port = Cluster.getPort(node);
        try (Socket soc = SocketManager.getInstance().createSocket(host, port + 1);
             OutputStream out = new BufferedOutputStream(soc.getOutputStream());
             DataInputStream in = new DataInputStream(new BufferedInputStream(soc.getInputStream()))) {
            IO.save(out, CommunicationConfiguration.key());
            IO.save(out, AdminCommand.PURGE_LOG.name());
            out.flush();
            String result = IO.loadString(in);
            if (!"OK".equalsIgnoreCase(result)) {
                LOGGER.warn("Can't purge logs for node '" + node + "'");
            }
        }
    }
}
