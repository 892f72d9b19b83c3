package io.lornelix.conf;

/**
 * The key that opens every command connection between nodes. A node answers only a peer that
 * sends the same key, so nodes of another protocol version are refused.
 */
public final class CommunicationConfiguration {

    static final int PROTOCOL_VERSION = 1;
    private static final String KEY = "LNX-NODE-" + PROTOCOL_VERSION;

    private CommunicationConfiguration() {
    }

    public static String key() {
        return KEY;
    }
}
