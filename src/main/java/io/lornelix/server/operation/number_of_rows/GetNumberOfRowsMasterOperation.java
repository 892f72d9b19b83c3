package io.lornelix.server.operation.number_of_rows;

import io.lornelix.VTable;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.GetNumberOfRowsRequest;
import io.lornelix.server.net.message.GetNumberOfRowsResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;
import io.lornelix.server.operation.common.ReplyCollector;

import java.io.IOException;
import java.util.List;

/**
 * Counts the rows of a table over the cluster: the sum of the rows each node holds.
 */
public class GetNumberOfRowsMasterOperation {

    private static final long TIMEOUT_MS = 60_000L;

    /**
     * @param live true to count the rows of the indexes again instead of taking each node's last
     *             count
     * @return -1 when no node knows its count
     */
    public static long execute(VTable vTable, boolean live) throws IOException {
        ReplyCollector<GetNumberOfRowsResponse> collector = ReplyCollector.open();
        GetNumberOfRowsRequest request = GetNumberOfRowsRequest.newBuilder()
                .setRequestUniqueId(collector.id())
                .setSchemaName(vTable.getSchema().getName())
                .setVTableName(vTable.getName())
                .setLive(live)
                .build();
        collector.expect(NetworkService.instance().sendToAllNodes(request, ChannelFutureUtils.doOnError(collector::missed)));
        List<GetNumberOfRowsResponse> responses = collector.await(TIMEOUT_MS);
        long rows = -1L;
        for (GetNumberOfRowsResponse response : responses) {
            if (response.hasErrorMessage()) {
                throw new IOException(response.getErrorMessage());
            }
            if (response.getRowCount() >= 0) {
                rows = Math.max(rows, 0L) + response.getRowCount();
            }
        }
        return rows;
    }

    @NetMessageHandler
    public static void onGetNumberOfRowsResponse(int nodeId, GetNumberOfRowsResponse response) {
        ReplyCollector.reply(response.getRequestUniqueId(), response);
    }
}
