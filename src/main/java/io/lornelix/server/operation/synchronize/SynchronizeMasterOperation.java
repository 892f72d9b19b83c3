/*
 * Runs a SYNCHRONIZE statement on the master. It first checks that the target table exists, then,
 * under the request's write protection, checks the table's indexes and picks a path. External
 * tables go through partition synchronization, stream synchronization or both. Physical tables are
 * synchronized only when their JDBC URI resolves to the Hive2 driver, and any other table is
 * rejected.
 */
package io.lornelix.server.operation.synchronize;

import io.lornelix.Delegate;
import io.lornelix.VTable;
import io.lornelix.jdbc.Drivers;
import io.lornelix.server.Request;
import io.lornelix.server.RequestLockHelper;
import io.lornelix.server.operation.index_state.IndexStateMasterOperation;
import io.lornelix.server.operation.synchronize.hive.HiveSynchronization;
import io.lornelix.server.operation.synchronize.partition.PartitionSynchronization;
import io.lornelix.server.operation.synchronize.stream.StreamSynchronization;
import io.lornelix.tree.SQL;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SynchronizeMasterOperation {

    private static final Logger LOGGER = LogManager.getLogger(SynchronizeMasterOperation.class);

    public static void execute(Request request) throws Exception {
        // Rejects a missing table before any write protection is taken.
        if (request.getSql().getVTable() == null) {
            throw new IOException("Table to synchronize not available");
        }
        RequestLockHelper.executeWriteProtected(request, () -> executeSynchronize(request), false);
    }

    private static void executeSynchronize(Request request) throws Exception {
        SQL sql = request.getSql();
        // Indexes are checked before any synchronization path is chosen.
        IndexStateMasterOperation.checkIndexes(request, sql.getVTable());
        VTable table = sql.getVTable();

        if (table.isExternal()) {
            executeExternalSynchronize(request);
        } else if (Drivers.find(table.getJdbcUri()) == Drivers.HIVE2) {
            HiveSynchronization.synchronize(request);
        } else {
            throw new IllegalArgumentException(
                    "Physical table " + table.getFullName()
                            + " can't be synchronized. You should use LOAD / DELETE operations to retrieve rows from your database."
            );
        }
    }

    private static void executeExternalSynchronize(Request request) throws Exception {
        SQL sql = request.getSql();
        SynchronizeParameters parameters = sql.getSynchro();
        VTable vTable = sql.getVTable();
        LOGGER.info("Start external synchronization for table: {}", vTable.getFullName());

        // Columns are checked against the source before any data is moved.
        Delegate.checkColumnsFromSource(vTable, sql.getUser());
        boolean useStream = SynchronizeHelper.supportStreamSynchronization(vTable);

        // Stream-only runs when ALL is not set, no data partition is given and streaming is
        // supported. For example, ALL on a streaming table runs partition synchronization and then
        // a stream flush.
        if (!parameters.isAll() && parameters.getDataPartition().isEmpty() && useStream) {
            // Only stream synchronize
            StreamSynchronization.synchronize(request, vTable);
        } else {
            // At least partition synchronize
            PartitionSynchronization.synchronize(request);

            // Maybe stream sync
            if (useStream) {
                // The stream is flushed only after the partition synchronization has finished.
                StreamSynchronization.flushStream(vTable);
            }
        }
    }
}
