package io.lornelix.server;

import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.conf.WarehouseConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * APPLY TOPOLOGY: commits the tables (the one named, or all), so their data is written out
 * for the partitions of the current cluster topology.
 */
public class RequestApplyTopology {

    private static final Logger LOGGER = LogManager.getLogger(RequestApplyTopology.class);

    private final Request request;

    public RequestApplyTopology(Request request) {
        this.request = request;
    }

    /**
     * With topology.change.autocommit, a table with indexes is committed before a new index is
     * added, so the index is built on the current topology.
     */
    public static boolean needForceCommit(VTable vTable) {
        return WarehouseConfiguration.TOPOLOGY_CHANGE_AUTOCOMMIT.getBoolean()
               && !vTable.isDimensionTable() && vTable.getIndexCount() > 0;
    }

    public void execute() throws Exception {
        VTable target = request.getSql().getVTable();
        List<VTable> tables = target != null ? Collections.singletonList(target) : new ArrayList<>(Schemas.getAllVTables());
        for (VTable vTable : tables) {
            if (request.isKilled()) {
                break;
            }
            if (vTable.getIndexCount() == 0 || vTable.isView() || vTable.isDummy()) {
                continue;
            }
            LOGGER.info("Applying topology on " + vTable.getFullName());
            RequestHelper.executeHiddenRequestAndCheckError(request, "COMMIT " + vTable.getQuotedFullName());
        }
    }
}
