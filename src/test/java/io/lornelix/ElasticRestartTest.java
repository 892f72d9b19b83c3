/*
 * Checks that a table still loads after the cluster drops from two nodes to one, when no commit
 * happens after the change. A committed table is reloaded under one node and its metadata is
 * saved. A second reload must then find the table without a failure reason.
 */
package io.lornelix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.migration.MigrationHelper;
import io.lornelix.server.PartitionManager;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ElasticRestartTest {

    @Test
    void nodeStoppedAfterANodeCountChangeBeforeAnyCommitLoadsItsDictionariesAgain(@TempDir Path tmp) throws Exception {
        TestWarehouse.init(tmp, 2);
        Table t = TestWarehouse.createTable("sales", new String[] {"count(*)"}, new Field().init("city", Field.Type.STRING, true, false));
        VTable vt = t.getVTable();
        t.insertRow(0, new Object[] {"paris"}, new Object[] {});
        vt.commit();
        Path dir = tmp.resolve("default/sales");
        // The commit must have written the city dictionary to disk before the node count changes.
        assertTrue(Files.exists(dir.resolve("dico_city_0_3.json")));

        // the cluster restarts with one node: its range becomes 0..7, the merge waits for a commit
        PartitionManager.resetNbPartsByNode(1);
        Schemas.init().join();
        Schemas.getVTable("default", "sales").load();
        MigrationHelper.saveMetadata();

        // A second restart after the metadata was saved under the new layout. The assertion
        // message shows the failure reason when there is one.
        Schemas.init().join();
        VTable again = Schemas.getVTable("default", "sales").load();
        assertFalse(again.hasFailureReason(), String.valueOf(again.getFailureReason()));
    }
}
