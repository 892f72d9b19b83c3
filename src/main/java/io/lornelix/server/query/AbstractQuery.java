package io.lornelix.server.query;

import io.lornelix.exec.UserExecutor;

/**
 * Work of one request on this node, killable through the KillQueryManager under its unique id.
 */
public abstract class AbstractQuery extends UserExecutor {

    protected final int queryId;

    protected AbstractQuery(int queryId) {
        this.queryId = queryId;
    }

    public int getUniqueId() {
        return queryId;
    }
}
