/*
 * Creates a table in two steps. First the original statement, user and session are sent to all
 * nodes so each parses it and creates the table itself, and the call blocks until every node has
 * answered, counting replies per node through RequestIdentifier.finish. Then, only for a table
 * created from a query and only when the request holds no error, an INSERT of the query's rows and
 * a COMMIT of the table run as hidden requests on behalf of the same request.
 */
package io.lornelix.server.operation.create_table;

import io.lornelix.VTable;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.RequestLockHelper;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.CreateTableErrorResponse;
import io.lornelix.server.net.message.CreateTableRequest;
import io.lornelix.server.net.message.CreateTableSuccessfulResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;
import io.lornelix.tree.SQL;

import java.io.IOException;

/**
 * Master side of CREATE TABLE: every node parses the statement and creates the table, then a
 * table created AS a query is filled from it and committed.
 */
public class CreateTableMasterOperation {

    public static void execute(Request request) throws Exception {
        if (request.getSql().getVTable() == null) {
            throw new IOException("Table to create not available");
        }
        // The fill runs after the write-protected step has returned, so it is outside it, and it
        // starts only once every node has answered.
        RequestLockHelper.executeWriteProtected(request, () -> performCreate(request), false);
        fillFromQuery(request);
    }

    private static void performCreate(Request request) throws IOException {
        QueryInfo info = request.getInfos();
        SQL sql = request.getSql();
        // The raw statement text is sent rather than the parsed table, because each node parses it
        // again.
        CreateTableRequest createTableRequest = CreateTableRequest.newBuilder()
                .setRequestUniqueId(info.getUniqueId())
                .setUser(sql.getUser())
                .setSessionId(sql.getHiveSessionId())
                .setStatement(request.getStatement())
                .build();
        int taskCount = NetworkService.instance().sendToAllNodes(createTableRequest,
                ChannelFutureUtils.doOnError(() -> onSendError(request)));
        info.addSubmittedTask(taskCount);
        request.waitFinished();
    }

    /**
     * CREATE TABLE ... AS SELECT: the rows of the query are inserted once every node has the
     * table.
     */
    private static void fillFromQuery(Request request) throws IOException {
        VTable vTable = request.getSql().getVTable();
        // An error from any node or from a send failure stops the fill, so no rows are inserted
        // into a table that some nodes may lack.
        if (request.hasError() || !vTable.createdFromQuery()) {
            return;
        }
        // The statement is INSERT INTO, the table's quoted full name and the source text from
        // getAsSource; the COMMIT on the next line runs only if this call returns without
        // throwing.
        RequestHelper.executeHiddenRequestAndCheckError(request, "INSERT INTO " + vTable.getQuotedFullName() + " " + vTable.getAsSource());
        RequestHelper.executeHiddenRequestAndCheckError(request, "COMMIT " + vTable.getQuotedFullName());
    }

    @RequestNetMessageHandler
    public static void onCreateTableSuccessfulResponse(int nodeId, Request request, CreateTableSuccessfulResponse response) {
        RequestIdentifier.finish(request, nodeId);
    }

    @RequestNetMessageHandler
    public static void onCreateTableErrorResponse(int nodeId, Request request, CreateTableErrorResponse response) {
        RequestHelper.setErrorFromNode(request, response.getErrorMessage(), nodeId);
        RequestIdentifier.finish(request, nodeId);
    }

    private static void onSendError(Request request) {
        request.setError("Cannot send CREATE TABLE request to node-server");
        request.finish();
    }
}
