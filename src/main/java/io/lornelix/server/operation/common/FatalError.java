package io.lornelix.server.operation.common;

import io.lornelix.KillQueryManager;

/**
 * An error reported by a node that ends the whole operation: the request is killed for this reason.
 */
public class FatalError {

    private final KillQueryManager.KillReason reason;
    private final String message;

    public FatalError(KillQueryManager.KillReason reason, String message) {
        this.reason = reason;
        this.message = message;
    }

    public KillQueryManager.KillReason reason() {
        return reason;
    }

    public String message() {
        return message;
    }
}
