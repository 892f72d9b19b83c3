package io.lornelix.server.events;

import io.lornelix.server.Cluster;
import io.lornelix.server.operation.query_property.UpdateQueryPropertyMasterOperation;

import java.util.Collections;

/**
 * Sends the changes of the queries this master runs to the other nodes, so that their query
 * lists follow. A one-node cluster has no one to tell.
 */
public final class QueryChangeHandler {

    private static final QueryChangeHandler INSTANCE = new QueryChangeHandler();

    private QueryChangeHandler() {
    }

    public static QueryChangeHandler getInstance() {
        return INSTANCE;
    }

    public static boolean needSync() {
        return Cluster.getInstance().getNodes().getRunningNodeCount() > 1;
    }

    public void sendQueryPropertyChange(QueryInfo info, QueryProperty property, Object value) {
        if (needSync()) {
            UpdateQueryPropertyMasterOperation.execute(info.getUniqueId(), info.getSubId(),
                                                       Collections.singletonList(new QueryChangeEvent(property, value)));
        }
    }
}
