/*
 * Checks LicenseHelper with no licence file in a temporary warehouse: a SELECT request is refused
 * with an expired-licence message, a CREATE request still passes, and no licence is loaded.
 */
package io.lornelix.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.conf.WarehouseConfiguration;
import io.lornelix.tree.SQL;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseHelperTest {

    /** The warehouse, where the licence file is looked for first, as NodeServer.main sets it up. */
    @BeforeAll
    static void warehouse(@TempDir Path tmp) {
        // Set once for all tests, before any helper looks for the licence file.
        ConfBaseOptions.WAREHOUSE.setOverride(tmp.toString());
        WarehouseConfiguration.getInstance().init();
    }

    @Test
    void selectIsRefusedByTheLicenceAndCreateStillRuns() {
        LicenseHelper helper = new LicenseHelper(null);

        Request select = Request.newTestRequest();
        select.sql.operation = SQL.Operation.SELECT;
        // The refusal also sets the request's error message, which is checked next.
        assertFalse(helper.checkLicense(select));
        assertTrue(select.getErrorMessage().startsWith("Your license has expired (code '"), select.getErrorMessage());

        Request create = Request.newTestRequest();
        create.sql.operation = SQL.Operation.CREATE;
        assertTrue(helper.checkLicense(create));
        assertEquals(null, helper.getLicense(), "no licence is ever accepted");
    }
}
