/*
 * Streams change rows from a JDBC query into the prejoin tables of a VTable and reports the
 * outcome as a FetchStreamResult. execute registers a FetchStreamContext as a request attribute,
 * so the two network handlers can record per-node executed-insert counts and errors while a fetch
 * runs. The fetch opens a FetchStreamSession and a prejoin session, and refuses to read if any
 * join lacks an index. INSERT rows are pushed to the session as asynchronous tasks. DELETE rows
 * collect partition key/values and may end the read early by asking for a full synchronization.
 * Pending tasks are then awaited, and the per-node submitted counts are copied into the context
 * before execute waits on it.
 */
package io.lornelix.server.operation.synchronize.stream;

import io.lornelix.Delegate;
import io.lornelix.Field;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.file.PartFile;
import io.lornelix.jdbc.JDBC2TypeConverter;
import io.lornelix.joins.PreJoinExecutor;
import io.lornelix.joins.PreJoinSession;
import io.lornelix.joins.TableComputing;
import io.lornelix.server.Client;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.SynchronizeExecutedInsertsSummary;
import io.lornelix.server.net.message.SynchronizeInsertsExecutionError;
import io.lornelix.server.operation.synchronize.SynchronizeHelper;

import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FetchStreamMasterOperation {
    private static final Logger LOGGER = LogManager.getLogger(FetchStreamMasterOperation.class);
    /**
     * Name of the result column holding each row's action, matched without regard to case.
     */
    private static final String ACTION = "METADATA$ACTION";
    private static final String ACTION_INSERT = "INSERT";
    private static final String ACTION_DELETE = "DELETE";

    public static FetchStreamResult execute(Request request, VTable vTable, Statement statement, String sqlStatement) throws Exception {
        FetchStreamContext context = new FetchStreamContext(request);

        try {
            // The attribute must be set before any insert is sent, since the handlers below find
            // the context through it; the finally removes it on every path, the null return
            // included.
            request.setAttribute(FetchStreamContext.class.getName(), context);

            FetchStreamResult fetchStreamResult = fetchStream(context, vTable, statement, sqlStatement);
            // Null means the fetch was refused because a join has no index; no waiting is done
            // then.
            if (fetchStreamResult == null) {
                return null;
            }

            // Waits on the context's executed-inserts synchronizer before handing back the result;
            // the handlers below update this same context with per-node counts and errors.
            request.waitFinished(context.executedInsertsSynchronizer());

            return fetchStreamResult;
        } finally {
            request.removeAttribute(FetchStreamContext.class.getName());
        }
    }

    private static FetchStreamResult fetchStream(FetchStreamContext context, VTable vTable, Statement statement, String sqlStatement) throws Exception {
        // This node's identifier, given to the session as the master node id.
        int masterNodeId = Client.get().getNodeIdentifier();

        try (FetchStreamSession session = new FetchStreamSession(context.requestId(), masterNodeId, vTable.getTables())) {
            PreJoinSession preJoinSession = PreJoinExecutor.getInstance().startJoinComputing(context.requestId(), vTable, session);
            try {
                List<Table> tables = preJoinSession.allTableComputing().stream().map(TableComputing::table).collect(Collectors.toList());
                for (Table t : tables) {
                    // The check covers every table of the prejoin session before any row is read,
                    // and a single join with a null index blocks the whole fetch.
                    final long count = t.getJoins().stream().filter(j -> j.getIndex() == null).count();
                    if (count > 0) {
                        LOGGER.error(String.format("Cannot fetch on the prejoin table %s as some joins do not have indexes", t.getFullName()));
                        return null;
                    }
                }
                fetchStream(session, preJoinSession, vTable, statement, sqlStatement);
            } finally {
                // Join computing is stopped whether the read ends normally, early or by an
                // exception, and before the insert tasks are awaited.
                PreJoinExecutor.getInstance().stopJoinComputing(preJoinSession);
            }

            // Inserts run as asynchronous tasks, so the result is only complete after all of them
            // finish; an error recorded by any task surfaces here as an IOException.
            session.waitForAllInsertRowTasks();

            // Copied only after every task has finished, so the per-node counts of submitted
            // inserts are final.
            context.setNodeSubmittedInserts(session.submittedInsertCounters());

            return session.fetchStreamResult();
        }
    }

    private static void fetchStream(FetchStreamSession session, PreJoinSession preJoinSession, VTable vTable, Statement statement, String sqlStatement) throws Exception {
        try (java.sql.ResultSet resultSet = Delegate.executeQuery(statement, sqlStatement, false);) {
            FetchStreamResult result = session.fetchStreamResult();

            ResultSetMetaData meta = resultSet.getMetaData();
            int columnsNumber = meta.getColumnCount();
            int columns[] = new int[columnsNumber];
            String names[] = new String[columnsNumber];
            // 1-based JDBC index of the action column; if several columns match, the last one
            // wins.
            int index = -1;
            for (int n = 0; n < columnsNumber; n++) {
                // Names and types are stored from index 0, while JDBC metadata counts from 1.
                names[n] = meta.getColumnName(n+1);
                columns[n] = meta.getColumnType(n + 1);
                if (names[n].equalsIgnoreCase(ACTION)) {
                    index = n + 1;
                }
            }

            JDBC2TypeConverter converter = new JDBC2TypeConverter();
            // Line insert errors are routed into the shared result through its
            // handleLineInsertError.
            Client.LineInsertContext ctx = new Client.LineInsertContext(true, result::handleLineInsertError);
            while(resultSet.next()){
                // Marked for every row read, including rows with an unhandled action.
                result.setSomethingRead();
                String action = resultSet.getString(index);
                // Every row is converted, whatever its action; extractPartitions reads lineObject
                // by the same index as names.
                String[] lineObject = converter.convertAsString(resultSet, columns, columns.length -2);
                if(ACTION_INSERT.equalsIgnoreCase(action)){
                    // insertRow only queues tasks, so an error from an earlier task is checked
                    // right after, stopping the read at the first recorded error.
                    session.insertRow(preJoinSession, vTable, lineObject, ctx);
                    result.incrementLinesAdded();
                    if(result.hasError()) {
                        throw result.error();
                    }
                }
                else if(ACTION_DELETE.equalsIgnoreCase(action)){
                    // Partition key/values of the deleted row, taken from the columns that name
                    // partition fields of the VTable.
                    List<PartFile.KeyValue> partitions = extractPartitions(names, lineObject, vTable);
                    result.addPartitionsToDelete(partitions);

                    // deleting these partitions needs a truncate, so fall back to a full synchronization
                    if(SynchronizeHelper.needTruncate(partitions)){
                        result.setNeedFullSynchronization();
                        // Stops reading at once, so later rows are not processed; the caller still
                        // waits for inserts already queued.
                        return;
                    }
                }
                else {
                    LOGGER.info("Unhandled action '{}'", action);
                }
            }
        }
    }

    /**
     * A column counts as a partition column when its lower-cased name resolves to a partition
     * field, first bare and then prefixed with the VTable full name and a dot. For a column REGION
     * on VTable s.v it tries "region" and then "s.v.region". The key keeps the column's original
     * case.
     */
    private static List<PartFile.KeyValue> extractPartitions(String[] names, String[] lineObject, VTable vTable) {
        List<PartFile.KeyValue> partitions = new ArrayList<>();
        String prefix = vTable.getFullName();
        for(int i=0; i<names.length;i++){
            Field field = vTable.getPartitionsField(names[i].toLowerCase());
            if(field==null){
                field = vTable.getPartitionsField(prefix + "." + names[i].toLowerCase());
            }
            if(field!=null){
                PartFile.KeyValue partition = new PartFile.KeyValue(names[i], lineObject[i]);
                partitions.add(partition);
            }
        }
        return partitions;
    }

    @RequestNetMessageHandler
    public static void onSynchronizeExecutedInsertsSummary(int nodeId, Request request, SynchronizeExecutedInsertsSummary message) {
        request.getAttribute(FetchStreamContext.class.getName()).ifPresent(context -> {
            ((FetchStreamContext) context).addNodeExecutedInserts(nodeId, message.getExecutedInsertCount());
        });
    }

    @RequestNetMessageHandler
    public static void onSynchronizeInsertsExecutionError(int nodeId, Request request, SynchronizeInsertsExecutionError insertsExecutionError) {
        // The error always goes to RequestHelper.handleError, but the node is marked in error only
        // while a context is registered.
        RequestHelper.handleError(request, insertsExecutionError.getErrorMessage(), Level.ERROR);
        request.getAttribute(FetchStreamContext.class.getName()).ifPresent(context -> {
            ((FetchStreamContext) context).addNodeInsertExecutionInError(nodeId);
        });
    }
}
