/*
 * Walks the lifecycle of schemas and tables on a temporary warehouse. Creating a schema makes its
 * directory, and schema, table and alias names resolve regardless of case. A session with no
 * current schema resolves names in the default schema. Removing a schema drops its tables and
 * sends the session back to the default schema. The warehouse override and Schemas are static,
 * shared state set at the start.
 */
package io.lornelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.conf.WarehouseConfiguration;
import io.lornelix.file.IO;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SchemasTest {

    @Test
    void tablesAreFoundByNameOrAliasInTheSessionSchemaUntilRemoved(@TempDir Path tmp) throws Exception {
        // The override must be set before the configuration is initialized, so the schema
        // directory is created under the temporary folder.
        ConfBaseOptions.WAREHOUSE.setOverride(tmp.toString());
        WarehouseConfiguration.getInstance().init();
        Schema sales = Schemas.create("sales");
        assertTrue(IO.fileExists(sales.getDirPath()));
        // Creating an existing schema returns the same instance; "SALES" and "sales" name the same
        // schema.
        assertSame(sales, Schemas.create("SALES"));

        VTable orders = new VTable("orders", sales);
        orders.addToSchema();
        orders.setAliasName("o");
        assertSame(orders, Schemas.getVTable("Sales", "ORDERS"));
        assertSame(orders, Schemas.getVTable(new Schemas.SchemaTable("sales", "o")));

        assertFalse(Schemas.hasCurrentSchemaForSession("s1"));
        assertEquals(Schemas.DEFAULT_SCHEMA, Schemas.getTableFromName("orders", "s1").getSchema());
        Schemas.setCurrentSchemaForSession("s1", sales);
        // The backquotes are removed and the name resolves in the session schema. A dotted "X.Y"
        // keeps its own schema and comes back as x.y.
        assertEquals(new Schemas.SchemaTable("sales", "orders"), Schemas.getTableFromName("`Orders`", "s1"));
        assertSame(orders, Schemas.getVTable(Schemas.getTableFromName("orders", "s1")));
        assertEquals(new Schemas.SchemaTable("x", "y"), Schemas.getTableFromName("X.Y", "s1"));
        assertThrows(IllegalArgumentException.class, () -> Schemas.extractVTable(" "));

        // Removing a different VTable instance with the same name leaves the registered table in
        // place.
        sales.remove(new VTable("orders", sales));
        assertSame(orders, sales.get("orders"));
        // Once the schema is removed, its tables can no longer be found, and session s1 falls back
        // to the default schema.
        Schemas.remove("sales");
        assertNull(Schemas.get("sales"));
        assertNull(Schemas.getVTable("sales", "orders"));
        assertEquals(Schemas.DEFAULT_SCHEMA, Schemas.getCurrentSchemaForSession("s1").getName());
    }
}
