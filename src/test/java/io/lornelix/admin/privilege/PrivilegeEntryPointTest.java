/*
 * Drives PrivilegeEntryPoint.checkRights, which answers null when an operation is allowed and a
 * NoPrivilegeOn naming the user when refused. The admin and limited user lists come from
 * configuration overrides, reset after each test. The first test walks through column grants,
 * revokes, schema grants and several users in one statement. The second writes a user-to-Privilege
 * map to JSON with UserPrivileges and reads it back, checking that column and table grants
 * survive.
 */
package io.lornelix.admin.privilege;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.Field;
import io.lornelix.Schema;
import io.lornelix.VTable;
import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.conf.ConfSecurityOptions;
import io.lornelix.conf.WarehouseConfiguration;
import io.lornelix.tree.SQL;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.stream.JsonGenerator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrivilegeEntryPointTest {

    /**
     * Builds sales with city as key and amount as value, setting fields both as the array and
     * through addField, as TestWarehouse.createTable does.
     */
    private static VTable table(Schema schema) {
        VTable vt = new VTable("sales", schema);
        Field city = new Field().init("city", Field.Type.STRING, true, false);
        Field amount = new Field().init("amount", Field.Type.BIGINT, false, true);
        vt.fields = new Field[] {city, amount};
        vt.addField(city);
        vt.addField(amount);
        return vt;
    }

    @AfterEach
    void clearUsers() {
        // The overrides are global configuration, so they are cleared to keep one test's users
        // from reaching the next.
        ConfSecurityOptions.ADMIN_USERS.clearOverride();
        ConfSecurityOptions.LIMITED_USERS.clearOverride();
    }

    @Test
    void grantsOnColumnsTablesAndSchemasDecideForNonAdminsWhileAdminsMayDoAll(@TempDir Path tmp) {
        ConfBaseOptions.WAREHOUSE.setOverride(tmp.toString());
        WarehouseConfiguration.getInstance().init();
        PrivilegeEntryPoint.init();
        Schema schema = new Schema("shop");
        VTable vt = table(schema);

        // nobody configured in the admin role: everyone is admin
        assertNull(PrivilegeEntryPoint.checkRights("bob", SQL.Operation.DELETE, vt));

        ConfSecurityOptions.ADMIN_USERS.setOverride("boss");
        // The admin list holds boss, yet BOSS passes, so user names match without regard to case.
        // The grant to Bob checked for bob below shows the same.
        assertNull(PrivilegeEntryPoint.checkRights("BOSS", SQL.Operation.DROP_SCHEMA, schema, null));
        Privilege.NoPrivilegeOn denied = PrivilegeEntryPoint.checkRights("bob", SQL.Operation.SELECT, vt);
        assertNotNull(denied);
        assertEquals("bob", denied.getUser());

        // Bob gets SELECT on the city column only; amount stays ungranted.
        vt.grant("Bob", PrivilegeEntryPoint.SELECT, Collections.singleton("city"));
        Set<String> city = Collections.singleton("city");
        assertNull(PrivilegeEntryPoint.checkRights("bob", SQL.Operation.SELECT, schema, vt, city));
        assertNotNull(PrivilegeEntryPoint.checkRights("bob", SQL.Operation.SELECT, schema, vt, Collections.singleton("amount")));
        // The column grant is for SELECT only, so DELETE on the same column is refused.
        assertNotNull(PrivilegeEntryPoint.checkRights("bob", SQL.Operation.DELETE, schema, vt, city));
        // describe needs any privilege on the table
        assertNull(PrivilegeEntryPoint.checkRights("bob", SQL.Operation.DESCRIBE, schema, vt, Collections.emptySet()));
        // impersonation: every user of the statement needs the right
        assertNotNull(PrivilegeEntryPoint.checkRights(new String[] {"bob", "eve"}, SQL.Operation.SELECT, schema, vt, city));

        // Revoking from bob the grant made to Bob removes it, so the next check fails.
        vt.revoke("bob", PrivilegeEntryPoint.SELECT, city);
        assertNotNull(PrivilegeEntryPoint.checkRights("bob", SQL.Operation.SELECT, schema, vt, city));

        // a grant on the schema covers its tables; admin operations stay refused
        schema.getPrivileges().grant("carl", PrivilegeEntryPoint.INSERT);
        // carl's INSERT grant on schema shop lets him LOAD into its table sales.
        assertNull(PrivilegeEntryPoint.checkRights("carl", SQL.Operation.LOAD, vt));
        // The grant covers only shop, so a table of schema other is refused.
        assertNotNull(PrivilegeEntryPoint.checkRights("carl", SQL.Operation.LOAD, new Schema("other"), table(new Schema("other")), null));
        // Schema grants never reach user administration, so CREATE_USER stays refused.
        assertNotNull(PrivilegeEntryPoint.checkRights("carl", SQL.Operation.CREATE_USER, null, null));

        // a limited user is not admin, even when listed; with nobody in the admin role, everyone is
        ConfSecurityOptions.ADMIN_USERS.setOverride("boss,carl");
        ConfSecurityOptions.LIMITED_USERS.setOverride("carl");
        // carl is on both lists; being limited outweighs being listed as admin.
        assertFalse(PrivilegeEntryPoint.isAdmin("carl"));
        ConfSecurityOptions.ADMIN_USERS.setOverride("");
        // With the admin list empty everyone is admin, carl included, though still listed as
        // limited.
        assertTrue(PrivilegeEntryPoint.isAdmin("carl"));
    }

    @Test
    void columnGrantsSurviveSavingAndLoading() {
        Map<String, Privilege> privileges = new HashMap<>();
        // Column grants are held as column positions, here position 1.
        Privilege p = new Privilege(PrivilegeEntryPoint.SELECT);
        p.add(PrivilegeEntryPoint.SELECT, Collections.singleton(1));
        // A null column set grants INSERT on the whole table.
        p.add(PrivilegeEntryPoint.INSERT, null);
        privileges.put("bob", p);

        StringWriter sw = new StringWriter();
        // saveUserPrivileges writes into an object already opened. try-with-resources closes the
        // generator, flushing the text into sw before it is read.
        try (JsonGenerator gene = Json.createGenerator(sw)) {
            gene.writeStartObject();
            UserPrivileges.saveUserPrivileges(gene, privileges);
            gene.writeEnd();
        }
        JsonObject saved = Json.createReader(new StringReader(sw.toString())).readObject();
        Map<String, Privilege> loaded = new HashMap<>();
        UserPrivileges.loadUserPrivileges(saved, loaded);

        Privilege bob = loaded.get("bob");
        assertTrue(bob.can(PrivilegeEntryPoint.SELECT, Collections.singleton(1)));
        // Position 0 is outside the SELECT grant on position 1.
        assertFalse(bob.can(PrivilegeEntryPoint.SELECT, Collections.singleton(0)));
        // The table-wide INSERT grant covers any column, position 0 included.
        assertTrue(bob.can(PrivilegeEntryPoint.INSERT, Collections.singleton(0)));
        // DELETE was never granted to bob.
        assertFalse(bob.can(PrivilegeEntryPoint.DELETE));
    }
}
