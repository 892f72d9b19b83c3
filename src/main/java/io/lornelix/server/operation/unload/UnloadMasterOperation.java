/*
 * Sends an UNLOAD request to every node and waits for all of them to answer. The memory each node
 * reports as freed is summed in an AtomicLong kept as a request attribute. That sum is returned as
 * a one-column result, and the attribute is removed whether or not the operation fails.
 */
package io.lornelix.server.operation.unload;

import io.lornelix.VTable;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.RequestLockHelper;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.UnloadRequest;
import io.lornelix.server.net.message.UnloadResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;

/**
 * Master side of UNLOAD: every node frees the memory of the table, or of every table when none is
 * named. The answer is the memory freed over the cluster.
 */
public class UnloadMasterOperation {

    /**
     * Request attribute key of the running total of freed bytes.
     */
    private static final String FREED_MEMORY = "io.lornelix.server.operation.unload.FreedMemory";

    public static void execute(Request request) throws Exception {
        // Set before any request is sent, so that every response finds the counter.
        request.setAttribute(FREED_MEMORY, new AtomicLong());
        try {
            VTable vTable = request.getSql().getVTable();
            // With no table named, every table is unloaded and no table write lock is taken.
            if (vTable == null) {
                performUnload(request, null);
            } else {
                RequestLockHelper.executeWriteProtected(request, () -> performUnload(request, vTable), false);
            }
            // The total is turned into readable text; for example, 1,572,864 bytes gives "1 MB",
            // since whole units are shown.
            long freed = request.<AtomicLong>getAttribute(FREED_MEMORY).map(AtomicLong::get).orElse(0L);
            request.appendResults(new Object[]{(vTable == null ? "All tables" : vTable.getFullName()) + ": "
                    + FileUtils.byteCountToDisplaySize(freed) + " freed"});
        } finally {
            // Removed in finally, so a response arriving after the request ends finds no counter.
            request.removeAttribute(FREED_MEMORY);
        }
    }

    private static void performUnload(Request request, VTable vTable) throws IOException {
        QueryInfo info = request.getInfos();
        UnloadRequest unloadRequest = UnloadRequest.newBuilder()
                .setRequestUniqueId(info.getUniqueId())
                .setSchemaName(vTable == null ? "" : vTable.getSchema().getName())
                .setVTableName(vTable == null ? "" : vTable.getName())
                .build();
        // The returned count is the number of nodes the request went to, and each is expected to
        // finish once.
        int taskCount = NetworkService.instance().sendToAllNodes(unloadRequest,
                ChannelFutureUtils.doOnError(() -> onSendError(request)));
        info.addSubmittedTask(taskCount);
        // Blocks until every node has finished or a send error has finished the request.
        request.waitFinished();
    }

    @RequestNetMessageHandler
    public static void onUnloadResponse(int nodeId, Request request, UnloadResponse response) {
        // An error is recorded, but the node's freed memory is still added and the node still
        // counted as finished.
        if (response.hasErrorMessage()) {
            RequestHelper.setErrorFromNode(request, response.getErrorMessage(), nodeId);
        }
        // ifPresent skips a response arriving after the attribute was removed.
        request.<AtomicLong>getAttribute(FREED_MEMORY).ifPresent(freed -> freed.addAndGet(response.getFreedMemory()));
        RequestIdentifier.finish(request, nodeId);
    }

    private static void onSendError(Request request) {
        // Finishing the request here releases the wait in performUnload.
        request.setError("Cannot send UNLOAD request to node-server");
        request.finish();
    }
}
