/*
 * Runs an EXPORT request on one node, working on the node pool. It finds the table and exports it,
 * unless it is a dimension table and this node is not the primary master; it then replies with the
 * rows written or an error message. The export takes the table's main index, creates the
 * destination directory and loads the index. Each partition index is then written through a new
 * storage from ExportFactory, and the row counts are summed. Each partition is written under its
 * read lock, either line by line from its buckets or by writing each row as many times as its
 * count says.
 */
package io.lornelix.server.operation.export;

import io.lornelix.Index;
import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.column.Bucket;
import io.lornelix.export.storage.ExportFactory;
import io.lornelix.export.storage.ExportStorage;
import io.lornelix.export.storage.ExportType;
import io.lornelix.file.IO;
import io.lornelix.server.Cluster;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.ExportRequest;
import io.lornelix.server.net.message.ExportResponse;
import io.lornelix.tree.Line;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Node side of EXPORT: writes the rows of the main index of the table, partition by partition. A
 * dimension table, whole on every node, is written by the primary master only.
 */
public class ExportNodeOperation {

    private static final Logger LOGGER = LogManager.getLogger(ExportNodeOperation.class);

    @NetMessageHandler
    public static void executeExport(int masterNodeId, ExportRequest exportRequest) {
        NodeServer.executeOnPool(() -> doExecuteExport(masterNodeId, exportRequest));
    }

    private static void doExecuteExport(int masterNodeId, ExportRequest exportRequest) {
        // The builder is made before the try so that the catch can still answer with the same
        // request id.
        ExportResponse.Builder response = ExportResponse.newBuilder()
                .setRequestUniqueId(exportRequest.getRequestUniqueId());
        try {
            VTable vTable = Schemas.getVTable(exportRequest.getSchemaName(), exportRequest.getVTableName());
            if (vTable == null) {
                throw new IOException(String.format("Table `%s`.`%s` not found", exportRequest.getSchemaName(), exportRequest.getVTableName()));
            }
            // Stays 0 on the nodes that skip a dimension table, so the master's total counts that
            // table only once.
            long rows = 0L;
            if (!vTable.isDimensionTable() || Cluster.getInstance().getHost().isPrimaryMaster()) {
                rows = export(vTable, exportRequest);
            }
            response.setExportedRowCount(rows);
        } catch (Exception e) {
            String message = String.format("An error occurred during EXPORT operation: %s", e.getMessage());
            LOGGER.error(message, e);
            response.setErrorMessage(message);
        }
        NetworkService.instance().sendToNode(masterNodeId, response.build());
    }

    private static long export(VTable vTable, ExportRequest exportRequest) throws Exception {
        Table table = vTable.getMain();
        if (table == null) {
            throw new IOException("Table " + vTable.getFullName() + " has no index holding every column to export");
        }
        ExportType type = ExportType.fromString(exportRequest.getFormat());
        // An empty separator from the master means none and is passed to the factory as null.
        String separator = StringUtils.isEmpty(exportRequest.getSeparator()) ? null : exportRequest.getSeparator();
        IO.mkdirIfNotExists(ExportStorage.getExportDirectory(exportRequest.getDestination(), vTable));
        table.loadIfNeed();
        long rows = 0L;
        // Null slots in the index array are skipped; every other partition gets its own new
        // storage, which the inner export closes.
        for (Index index : table.getIndexes()) {
            if (index != null) {
                rows += export(ExportFactory.create(type, separator, vTable, table), exportRequest.getDestination(), index);
            }
        }
        LOGGER.info("Export of {}: {} rows written to {}", vTable.getFullName(), rows, exportRequest.getDestination());
        return rows;
    }

    /**
     * A row the index counts several times is written as many times; an index that stores its
     * lines writes each line with its values.
     */
    private static long export(ExportStorage storage, String destination, Index index) throws IOException {
        long rows = 0L;
        // One Line object is reused for every row written; only its pkey changes between writes.
        Line line = new Line();
        // The lock is taken before the try and released in finally, so it is held while the
        // storage opens, writes and closes.
        index.readLock();
        try (ExportStorage output = storage) {
            index.unswapData();
            line.setIndex(index);
            output.open(destination, index);
            // Tables that store their lines are read bucket by bucket; the callback maps each
            // rowId to its row, sets the line's key position, writes the line and counts it.
            if (index.table.isNeedStore()) {
                index.initRowIds();
                // A one-element array, because the lambda cannot update a local long.
                long[] lines = {0L};
                for (Bucket bucket : index.vbuckets) {
                    bucket.readLinesFastC(index, line, null, null, (rowId, l) -> {
                        int irow = index.getRowIdentifier(rowId);
                        l.pkey = index.getIndexKeyPosition(irow);
                        output.write(l, irow);
                        lines[0]++;
                        // Returning true lets the bucket read continue with the next line.
                        return true;
                    }, null);
                }
                // This path returns the line count directly; the finally block still releases the
                // lock.
                return lines[0];
            }
            for (int irow = 0; irow < index.size_vrows; irow++) {
                // A row with count 3 is written three times and adds 3 to the total; a count of 0
                // or less means no live row, so it is skipped.
                long count = index.getCount(irow);
                if (count <= 0) {
                    continue;
                }
                line.pkey = index.getIndexKeyPosition(irow);
                for (long n = 0; n < count; n++) {
                    output.write(line, irow);
                    rows++;
                }
            }
        } finally {
            index.readUnlock();
        }
        return rows;
    }
}
