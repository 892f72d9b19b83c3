/*
 * Singleton that opens client and server sockets; a socket whose connect or bind fails is closed
 * before the exception is rethrown, so it is not left open.
 */
package io.lornelix.server;

import io.lornelix.conf.ConfBaseOptions;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Opens the plain sockets of the command port.
 */
public final class SocketManager {

    private static final SocketManager INSTANCE = new SocketManager();

    private SocketManager() {
    }

    public static SocketManager getInstance() {
        return INSTANCE;
    }

    public Socket createSocket(String host, int port) throws IOException {
        Socket socket = new Socket();
        try {
            // The setting is in seconds, so 5 gives 5000 ms; a value of 0 makes Socket.connect
            // wait with no timeout.
            socket.connect(new InetSocketAddress(host, port), ConfBaseOptions.NODES_CONNECT_TIMEOUT.getInt() * 1000);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return socket;
    }

    public ServerSocket createServer(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        try {
            // Must be set before bind to take effect; it lets the port be bound again while old
            // connections linger in TIME_WAIT.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(port));
        } catch (IOException e) {
            server.close();
            throw e;
        }
        return server;
    }
}
