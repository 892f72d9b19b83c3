/*
 * Four network handlers each queue their work on the node pool and answer the master with a
 * message of the matching phase. Definition, commit and done reply with success or an error
 * message. The fill phase replies here only when its query cannot be created or started, since the
 * started query answers when it ends. Commit and done look the index up through findIndex, whose
 * errors become the error message of the reply.
 */
package io.lornelix.server.operation.add_index;

import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.server.Cluster;
import io.lornelix.server.NodeServer;
import io.lornelix.server.SelectCacheHelper;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.AddIndexDefinitionErrorResponse;
import io.lornelix.server.net.message.AddIndexDefinitionRequest;
import io.lornelix.server.net.message.AddIndexDefinitionSuccessResponse;
import io.lornelix.server.net.message.AddIndexDoneRequest;
import io.lornelix.server.net.message.AddIndexDoneResponse;
import io.lornelix.server.net.message.AddIndexRequest;
import io.lornelix.server.net.message.AddIndexResponse;
import io.lornelix.server.net.message.CommitIndexRequest;
import io.lornelix.server.net.message.CommitIndexResponse;
import io.lornelix.server.query.Queries;
import io.lornelix.server.query.QueryCommon;
import io.lornelix.tree.SQL;

import java.io.IOException;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Node side of the four ADD INDEX phases: define the index, fill it (the query answers the master
 * when it ends), commit it, then mark it ready.
 */
public class AddIndexNodeOperation {

    private static final Logger LOGGER = LogManager.getLogger(AddIndexNodeOperation.class);

    @NetMessageHandler
    public static void executeAddIndexDefinition(int masterNodeId, AddIndexDefinitionRequest request) {
        // The handler only queues the work; the definition itself runs on a pool thread.
        NodeServer.executeOnPool(() -> doExecuteAddIndexDefinition(masterNodeId, request));
    }

    /**
     * Parsing the statement as a node creates the index, under the name the master chose.
     */
    private static void doExecuteAddIndexDefinition(int masterNodeId, AddIndexDefinitionRequest request) {
        String error;
        try {
            // Runs before parsing; if it throws, the node answers with an error instead of
            // creating the index.
            Cluster.getInstance().getStatus().handleCriticalError();
            SQL sql = SQL.create(request.getStatement(), Collections.singletonList(request.getIndexName()), false, request.getUser(),
                    false, request.getSessionId(), SQL.Operation.NONE);
            error = sql.getError();
            // No error text means the index was defined: success is sent and the error path
            // skipped.
            if (StringUtils.isEmpty(error)) {
                NetworkService.instance().sendToNode(masterNodeId, AddIndexDefinitionSuccessResponse.newBuilder()
                        .setRequestUniqueId(request.getRequestUniqueId())
                        .build());
                return;
            }
        } catch (Exception e) {
            LOGGER.error("ADD INDEX definition failed", e);
            // An exception's message is reported the same way as a parse error.
            error = e.getMessage();
        }
        String message = "An error occurred during ADD INDEX definition: " + error;
        // Recognized by text: an error containing "already exist" and the requested name, e.g.
        // "Index idx1 already exists" for idx1, is typed NAME_ALREADY_EXISTS so the master's
        // context flags the name as taken; any other error gets an empty type.
        boolean nameTaken = error != null && error.contains("already exist") && error.contains(request.getIndexName());
        NetworkService.instance().sendToNode(masterNodeId, AddIndexDefinitionErrorResponse.newBuilder()
                .setRequestUniqueId(request.getRequestUniqueId())
                .setErrorMessage(message)
                .setErrorType(nameTaken ? AddIndexContext.NAME_ALREADY_EXISTS : "")
                .build());
    }

    @NetMessageHandler
    public static void executeAddIndex(int masterNodeId, AddIndexRequest request) {
        NodeServer.executeOnPool(() -> doExecuteAddIndex(masterNodeId, request));
    }

    /**
     * Starts the query that fills the index from an existing one, or from the source of an
     * external table.
     */
    private static void doExecuteAddIndex(int masterNodeId, AddIndexRequest request) {
        try {
            // Same statement and name as the definition, parsed here for the ADD_INDEX operation.
            SQL sql = SQL.create(request.getStatement(), Collections.singletonList(request.getIndexName()), false, request.getUser(),
                    false, request.getSessionId(), SQL.Operation.ADD_INDEX);
            // A parse error takes the same path as an exception and is answered at once.
            if (StringUtils.isNotEmpty(sql.getError())) {
                throw new IOException(sql.getError());
            }
            QueryCommon query = Queries.createQuery(sql, request.getRequestUniqueId(), 0, masterNodeId);
            // On success nothing is sent from here.
            Queries.startQuery(query);
        } catch (Exception e) {
            String message = "An error occurred during ADD INDEX: " + e.getMessage();
            LOGGER.error(message, e);
            NetworkService.instance().sendToNode(masterNodeId, AddIndexResponse.newBuilder()
                    .setRequestUniqueId(request.getRequestUniqueId())
                    .setErrorMessage(message)
                    .build());
        }
    }

    @NetMessageHandler
    public static void executeCommitIndex(int masterNodeId, CommitIndexRequest request) {
        NodeServer.executeOnPool(() -> {
            CommitIndexResponse.Builder response = CommitIndexResponse.newBuilder().setRequestUniqueId(request.getRequestUniqueId());
            // Declared outside the try so the finally block can invalidate the cache even when a
            // later step fails.
            VTable vTable = null;
            try {
                vTable = Schemas.getVTable(request.getSchemaName(), request.getTableName());
                Table table = findIndex(vTable, request.getSchemaName(), request.getTableName(), request.getIndexName());
                // Checked after the index is found but before anything is committed or saved.
                Cluster.getInstance().getStatus().handleCriticalError();
                table.commit(false);
                // as a COMMIT saves every index: else the table lists an index that has no _table.json
                table.save();
                // After the index itself, its dictionaries and the table's metadata are saved and
                // the table's memory recomputed.
                for (String dicoName : table.getDictionariesName()) {
                    vTable.getDictionaries().saveDico(dicoName);
                }
                vTable.getMemory().recompute();
                vTable.saveMetadata();
            } catch (Exception e) {
                String message = "An error occurred during ADD INDEX commit: " + e.getMessage();
                LOGGER.error(message, e);
                response.setErrorMessage(message);
            } finally {
                // Runs on success and failure, as the commit may have changed data before a later
                // step threw.
                SelectCacheHelper.instance().invalidateCache(vTable);
            }
            // Replies to the master id carried in the request, not to the masterNodeId passed to
            // the handler.
            NetworkService.instance().sendToNode(request.getMasterNodeId(), response.build());
        });
    }

    @NetMessageHandler
    public static void executeAddIndexDone(int masterNodeId, AddIndexDoneRequest request) {
        NodeServer.executeOnPool(() -> {
            AddIndexDoneResponse.Builder response = AddIndexDoneResponse.newBuilder().setRequestUniqueId(request.getRequestUniqueId());
            try {
                VTable vTable = Schemas.getVTable(request.getSchemaName(), request.getTableName());
                Table table = findIndex(vTable, request.getSchemaName(), request.getTableName(), request.getIndexName());
                // Clears the BUSY flag and releases the reserved index name, then invalidates the
                // table's select cache.
                table.setFlag(Table.Flag.BUSY, false);
                vTable.releaseReservedTableName(request.getIndexName(), false);
                SelectCacheHelper.instance().invalidateCache(vTable);
            } catch (Exception e) {
                String message = "An error occurred at the end of ADD INDEX: " + e.getMessage();
                LOGGER.error(message, e);
                response.setErrorMessage(message);
            }
            NetworkService.instance().sendToNode(request.getMasterNodeId(), response.build());
        });
    }

    /**
     * Throws on an unknown table or index; both callers turn the exception into the reply's error
     * message.
     */
    private static Table findIndex(VTable vTable, String schemaName, String tableName, String indexName) throws IOException {
        if (vTable == null) {
            throw new IOException(String.format("Table `%s`.`%s` not found", schemaName, tableName));
        }
        Table table = vTable.getTable(indexName);
        if (table == null) {
            throw new IOException(String.format("Index %s not found in table `%s`.`%s`", indexName, schemaName, tableName));
        }
        return table;
    }
}
