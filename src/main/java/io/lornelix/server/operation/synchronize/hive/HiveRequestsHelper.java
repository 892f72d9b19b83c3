package io.lornelix.server.operation.synchronize.hive;

import com.foundationdb.sql.StandardException;

import io.lornelix.file.PartFile;

import java.util.List;

/**
 * Reads from Hive where the files of a table are and how they are stored.
 */
public interface HiveRequestsHelper {

    /**
     * @param selectedPartitions the partition values to list; empty for every partition
     */
    HiveTableInfo getHiveTableInfo(String jdbc, String driverVersion, String table, String user,
            List<PartFile.KeyValue> selectedPartitions) throws StandardException;
}
