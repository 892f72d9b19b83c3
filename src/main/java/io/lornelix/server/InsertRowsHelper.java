/*
 * Sends incoming rows either into a pre-join computation, for tables with joins, or through
 * doInsert. doInsert extracts dimensions and values, applies calculated fields, picks a partition
 * and target node, and hands the result to the InsertRowsOutput callback given to the constructor.
 */
package io.lornelix.server;

import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.ValueConverter;
import io.lornelix.joins.PreJoinSession;
import io.lornelix.joins.PreJoinTask;
import io.lornelix.joins.TableComputing;

import java.io.IOException;

public class InsertRowsHelper {

@FunctionalInterface
public interface InsertRowsOutput {
    /**
     * Ships one prepared row to node inode; toAllNodes is true when the same row goes to every
     * node.
     */
    void sendInsert(VTable vtable, Table table, Object[] aggregates, Object[] countDistinct, long nbRows, int requestId, ValueConverter vc, Object[] dims, Object[] values, int ipart, int inode, boolean toAllNodes) throws IOException;
}



private final InsertRowsOutput insertRowsOutput;

public InsertRowsHelper(InsertRowsOutput insertRowsOutput) {
    this.insertRowsOutput = insertRowsOutput;
}

/**
 * Calculated fields are written back into the row before it is handed to the pre-join task.
 */
private static void preJoinComputeCalc(ValueConverter vc, Table table, Object[] row) {
    Object[] dims = vc.extractDims(table, row);
    Object[] values = vc.extractValues(table, row, true);
    vc.computeCalc(table, dims, values, row);
}

/**
 * This variant ignores whether the vtable is external. If the session has no TableComputing for
 * the table, the row is dropped without error; the row is cloned so the task does not share the
 * caller's array.
 */
public void insertRow(PreJoinSession session, VTable vtable, Table table, Object[] row, long nbRows, int requestId, ValueConverter vc)
        throws IOException {
    table.ensureJoinBuilded();
    if (!table.getJoins().isEmpty()) {
        table.cleanupValues(row);
        preJoinComputeCalc(vc, table, row);
        TableComputing tableComputing = session.tableComputing(table);
        if (null != tableComputing) {
            tableComputing.submitTask(new PreJoinTask(row.clone()));
        }
    } else {
        doInsert(vtable, table, row, null, null, nbRows, requestId, vc);
    }
}

public void insertRow(PreJoinSession session, VTable vtable, Table table, Object[] row, Object[] aggregates, Object[] countDistinct, int requestId, ValueConverter vc)
        throws IOException {
    table.ensureJoinBuilded();
    // External virtual tables skip the pre-join step even when the table has joins.
    if (!vtable.isExternal() && !table.getJoins().isEmpty()) {
        table.cleanupValues(row);
        preJoinComputeCalc(vc, table, row);
        TableComputing tableComputing = session.tableComputing(table);
        if (null != tableComputing) {
            tableComputing.submitTask(new PreJoinTask(row.clone()));
        }
    } else {
        doInsert(vtable, table, row, aggregates, countDistinct, requestId, vc);
    }
}

/**
 * Counts the insert as a single row.
 */
public void doInsert(VTable vtable, Table table, Object[] row, Object[] aggregates, Object[] countDistinct, int requestId, ValueConverter vc) throws IOException {
    doInsert(vtable, table, row, aggregates, countDistinct, 1L, requestId, vc);
}

public void doInsert(VTable vtable, Table table, Object[] row, Object[] aggregates, Object[] countDistinct, long nbRows, int requestId, ValueConverter vc) throws IOException {
    long now = System.nanoTime();
    Object[] dims = vc.extractDims(table, row);
    Object[] values = vc.extractValues(table, row);
    vc.updateDimAndValuesFromCalcFields(table, dims, values);

    long now2 = System.nanoTime();

    // compute node by partition id
    int ipart = PartitionManager.computePartitionIndex(dims);
    // Tables flagged ALL_DATA_ON_NODE are sent to every node index with the same partition. When
    // the converter adds an index, only the primary master sends, and other hosts send nothing.
    if (table.hasFlag(Table.Flag.ALL_DATA_ON_NODE)) {
        if (!vc.isAddIndex() || Cluster.getInstance().getHost().isPrimaryMaster()) {
            for (int n = 0; n < Client.get().getNodeCount(); n++) {
                insertRowsOutput.sendInsert(vtable, table, aggregates, countDistinct, nbRows, requestId, vc, dims, values, ipart, n, true);
            }
        }
    } else {
        int inode = PartitionManager.computeNodeIdForPartitionIndex(ipart);
        insertRowsOutput.sendInsert(vtable, table, aggregates, countDistinct, nbRows, requestId, vc, dims, values, ipart, inode, false);
    }
    long end = System.nanoTime();
    // Records total time and the time spent after extraction, covering partitioning and sending.
    MonitorLoading.getInstance().addSend(end - now, end - now2);
}
}
