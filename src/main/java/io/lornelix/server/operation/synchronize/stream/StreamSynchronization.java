package io.lornelix.server.operation.synchronize.stream;

import io.lornelix.Delegate;
import io.lornelix.VTable;
import io.lornelix.file.PartFile;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.load.FileLoadStatus;
import io.lornelix.server.operation.synchronize.SynchronizeHelper;
import io.lornelix.server.operation.synchronize.partition.PartitionSynchronization;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Synchronizes an external table from the change stream of its source (see
 * {@link SynchronizeHelper#STREAM_PROPERTY}): inserted rows go straight to the indexes, and a
 * partition that lost rows is synchronized again whole. Reading the stream in a transaction that
 * commits moves its offset past the rows read.
 */
public class StreamSynchronization {

    private static final Logger LOGGER = LogManager.getLogger(StreamSynchronization.class);

    public static void synchronize(Request request, VTable vTable) throws Exception {
        String stream = vTable.getProperty(SynchronizeHelper.STREAM_PROPERTY);
        LOGGER.info("Stream synchronization of {} from {}", vTable.getFullName(), stream);
        FetchStreamResult result;
        try (Connection connection = Delegate.getConnection(vTable.getJdbcUri(), request.getSql().getUser(), vTable.getDriverVersion());
             Statement statement = Delegate.createStatement(connection)) {
            connection.setAutoCommit(false);
            result = FetchStreamMasterOperation.execute(request, vTable, statement, "SELECT * FROM " + stream);
            if (result == null) {
                throw new IOException("Cannot synchronize " + vTable.getFullName() + " from its stream: a pre-join index has a join without index");
            }
            RequestHelper.checkRequestError(request);
            connection.commit();
        }
        if (result.needFullSynchronization()) {
            PartitionSynchronization.synchronize(request, Collections.emptyList());
            return;
        }
        FileLoadStatus streamed = new FileLoadStatus();
        streamed.setNbInsert(result.getLinesAdded());
        request.getInfos().updateLoadInfo(true, stream, streamed);
        for (List<PartFile.KeyValue> partition : result.getPartitionsToDelete()) {
            PartitionSynchronization.synchronize(request, partition);
        }
        if (result.getPartitionsToDelete().isEmpty()) {
            request.addLoadInfos();
        }
        if (result.isSomethingRead()) {
            RequestHelper.executeHiddenRequestAndCheckError(request, "COMMIT " + vTable.getQuotedFullName());
        }
        LOGGER.info("Stream synchronization of {}: {} rows added", vTable.getFullName(), result.getLinesAdded());
    }

    /**
     * After the table was synchronized otherwise, the rows waiting in the stream are already in it:
     * they are read in a committed transaction, so that the stream moves past them.
     */
    public static void flushStream(VTable vTable) throws SQLException {
        String stream = vTable.getProperty(SynchronizeHelper.STREAM_PROPERTY);
        try (Connection connection = Delegate.getConnection(vTable.getJdbcUri(), "", vTable.getDriverVersion());
             Statement statement = Delegate.createStatement(connection)) {
            connection.setAutoCommit(false);
            try (ResultSet resultSet = Delegate.executeQuery(statement, "SELECT * FROM " + stream)) {
                long rows = 0;
                while (resultSet.next()) {
                    rows++;
                }
                LOGGER.info("Stream {} of {} flushed: {} rows passed", stream, vTable.getFullName(), rows);
            }
            connection.commit();
        }
    }
}
