package io.lornelix.server.net;

/**
 * A failure to start the network manager or to reach another node.
 */
public class NetworkManagerException extends Exception {

    public NetworkManagerException(String message) {
        super(message);
    }

    public NetworkManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
