package io.lornelix.atlas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.atlas.server.AtlasServer;
import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.conf.ConfPreviewOptions;
import io.lornelix.conf.WarehouseConfiguration;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WarehouseImporterTest {

    @Test
    void theWarehouseIsImportedIntoAtlasAndStaleEntitiesGo(@TempDir Path tmp) throws Exception {
        ConfBaseOptions.WAREHOUSE.setOverride(tmp.resolve("warehouse").toString());
        WarehouseConfiguration.getInstance().init();
        Schema sales = Schemas.create("sales");
        VTable orders = new VTable("orders", sales);
        orders.addToSchema();

        AtlasServer atlas = AtlasServer.start(0);
        try {
            ConfPreviewOptions.ATLAS_ENABLE.setOverride("false");
            AtlasFactory.getInstance().updateConfig();
            assertThrows(IllegalStateException.class, () -> AtlasFactory.getInstance().getWarehouseImporter());

            atlas.writeClientProperties(tmp.resolve("conf").toFile());
            System.setProperty("atlas.conf", tmp.resolve("conf").toString());
            ConfPreviewOptions.ATLAS_ENABLE.setOverride("true");
            AtlasFactory.getInstance().updateConfig();

            AtlasFactory.getInstance().getWarehouseImporter().importWarehouse(false);
            assertEquals("orders", atlas.getEntity(AtlasConnector.TABLE_TYPE, "sales.orders").getString("name"));
            assertNotNull(atlas.getEntity(AtlasConnector.SCHEMA_TYPE, "sales"));

            sales.remove(orders);
            AtlasFactory.getInstance().getWarehouseImporter().importWarehouse(true);
            assertNull(atlas.getEntity(AtlasConnector.TABLE_TYPE, "sales.orders"));
            assertEquals(List.of("sales"), atlas.getQualifiedNames(AtlasConnector.SCHEMA_TYPE).stream().filter("sales"::equals).toList());
        } finally {
            ConfPreviewOptions.ATLAS_ENABLE.setOverride("false");
            AtlasFactory.getInstance().updateConfig();
            System.clearProperty("atlas.conf");
            atlas.stop();
        }
    }
}
