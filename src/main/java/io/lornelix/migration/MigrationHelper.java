package io.lornelix.migration;

import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.server.Cluster;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Brings the warehouse metadata to the current format when the cluster migrates: the primary
 * master writes the cluster metadata and the metadata of every table again.
 */
public final class MigrationHelper {

    private static final Logger LOGGER = LogManager.getLogger(MigrationHelper.class);

    private MigrationHelper() {
    }

    public static void saveMetadata() throws IOException {
        if (!Cluster.getInstance().getHost().isPrimaryMaster()) {
            return;
        }
        Cluster.getInstance().save();
        int count = 0;
        for (io.lornelix.Schema schema : Schemas.getAll()) {
            for (VTable vtable : schema.getAllVTables()) {
                vtable.saveMetadata();
                count++;
            }
        }
        LOGGER.info("Warehouse metadata saved for " + count + " tables");
    }
}
