package io.lornelix.server.operation.index_state;

import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.IndexStateRequest;
import io.lornelix.server.net.message.IndexStateResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Checks, before a write on a table, that every node holds every index of the table: a write on a
 * table whose indexes differ between nodes would leave them inconsistent. (An index on error is
 * skipped by the writes themselves.)
 */
public class IndexStateMasterOperation {

    private static final String STATES = "io.lornelix.server.operation.index_state.States";

    /**
     * @throws IOException naming the first index found missing on a node
     */
    public static void checkIndexes(Request request, VTable vTable) throws IOException {
        if (vTable == null) {
            return;
        }
        Map<Integer, List<IndexStateResponse.IndexState>> states = new ConcurrentHashMap<>();
        request.setAttribute(STATES, states);
        try {
            QueryInfo info = request.getInfos();
            IndexStateRequest indexStateRequest = IndexStateRequest.newBuilder()
                    .setRequestUniqueId(info.getUniqueId())
                    .setSchemaName(vTable.getSchema().getName())
                    .setVTableName(vTable.getName())
                    .build();
            int taskCount = NetworkService.instance().sendToAllNodes(indexStateRequest,
                    ChannelFutureUtils.doOnError(() -> onSendError(request)));
            info.addSubmittedTask(taskCount);
            request.waitFinished();
        } finally {
            request.removeAttribute(STATES);
        }
        if (request.hasError()) {
            throw new IOException(request.getErrorMessage());
        }
        checkStates(vTable, new TreeMap<>(states));
    }

    private static void checkStates(VTable vTable, Map<Integer, List<IndexStateResponse.IndexState>> states) throws IOException {
        for (Map.Entry<Integer, List<IndexStateResponse.IndexState>> entry : states.entrySet()) {
            Set<String> nodeIndexes = new HashSet<>();
            for (IndexStateResponse.IndexState state : entry.getValue()) {
                nodeIndexes.add(state.getIndexName());
            }
            for (Table table : vTable.getTables()) {
                if (!nodeIndexes.contains(table.getName())) {
                    throw new IOException(String.format("Index %s of table %s is missing on node %d, the indexes of the table differ between nodes.",
                            table.getName(), vTable.getFullName(), entry.getKey()));
                }
            }
        }
    }

    @RequestNetMessageHandler
    public static void onIndexStateResponse(int nodeId, Request request, IndexStateResponse response) {
        if (response.hasErrorMessage()) {
            RequestHelper.setErrorFromNode(request, response.getErrorMessage(), nodeId);
        } else {
            request.<Map<Integer, List<IndexStateResponse.IndexState>>>getAttribute(STATES)
                    .ifPresent(states -> states.put(nodeId, response.getIndexStatesList()));
        }
        // not RequestIdentifier.finish: its set of finished nodes would then refuse the reply of
        // the COMMIT or ROLLBACK that follows on the same request
        request.finish();
    }

    private static void onSendError(Request request) {
        request.setError("Cannot send INDEX STATE request to node-server");
        request.finish();
    }
}
