/*
 * Starts an AtlasServer and a node with atlas.enable that reads the Atlas client properties
 * written to tmp/atlas. The node creates a schema, a table and a view. The test then posts one
 * table and one view entity named gone.old, which the warehouse does not hold, and deletes the
 * view sales.v from Atlas. A plain import must send the schema, table and view again while keeping
 * gone.old. A clean import must then drop both gone.old entities and keep sales.orders. Entities
 * are looked up through the Atlas REST API by type and qualified name.
 */
package io.lornelix.atlas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.atlas.server.AtlasServer;
import io.lornelix.server.ScriptedNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * NodeServer --import-atlas and --import-atlas-clean, sent to a running node with atlas.enable,
 * fill the Atlas stand-in with the warehouse's tables and views; the clean import drops what the warehouse
 * no longer holds.
 */
class WarehouseImporterTest {

    @Test
    void theWarehouseIsImportedIntoAtlasAndStaleEntitiesGo(@TempDir Path tmp) throws Exception {
        AtlasServer atlas = AtlasServer.start(0);
        try (ScriptedNode node = new ScriptedNode(tmp, "atlas.enable=true")) {
            // The properties are written and the jvm argument added before start, so the node JVM
            // finds them at launch.
            atlas.writeClientProperties(tmp.resolve("atlas").toFile());
            node.jvmArgs.add("-Datlas.conf=" + tmp.resolve("atlas"));
            node.start("CREATE SCHEMA sales", "CREATE TABLE sales.orders (city STRING, amount BIGINT, INDEX(city))",
                    "CREATE VIEW sales.v AS SELECT city FROM sales.orders");
            for (String type : new String[] {AtlasConnector.TABLE_TYPE, AtlasConnector.VIEW_TYPE}) {
                HttpRequest stale = HttpRequest.newBuilder(URI.create(atlas.getAddress() + "/api/atlas/v2/entity")).POST(HttpRequest.BodyPublishers.ofString(
                        "{\"entity\":{\"typeName\":\"" + type + "\",\"attributes\":{\"qualifiedName\":\"gone.old\",\"name\":\"old\"}}}")).build();
                // Status 200 means Atlas stored the entity.
                assertEquals(200, HttpClient.newHttpClient().send(stale, HttpResponse.BodyHandlers.ofString()).statusCode());
            }
            // the view that Atlas lost is sent again by the import
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(atlas.getAddress() + "/api/atlas/v2/entity/uniqueAttribute/type/"
                    + AtlasConnector.VIEW_TYPE + "?attr:qualifiedName=sales.v")).DELETE().build(), HttpResponse.BodyHandlers.ofString());
            // The view is checked as absent first, so its return below comes from the import
            // alone.
            assertNull(entity(atlas, AtlasConnector.VIEW_TYPE, "sales.v"));

            assertEquals(0, node.command("--import-atlas"));
            // the node runs the import after the command ends; only the import sends schemas, and the view last
            waitFor(() -> entity(atlas, AtlasConnector.VIEW_TYPE, "sales.v") != null);
            assertNotNull(entity(atlas, AtlasConnector.SCHEMA_TYPE, "sales"));
            assertTrue(entity(atlas, AtlasConnector.TABLE_TYPE, "sales.orders").contains("\"name\":\"orders\""));
            assertNotNull(entity(atlas, AtlasConnector.VIEW_TYPE, "sales.v"));
            // The plain import leaves entities the warehouse lacks in place.
            assertNotNull(entity(atlas, AtlasConnector.TABLE_TYPE, "gone.old"));

            assertEquals(0, node.command("--import-atlas-clean"));
            waitFor(() -> entity(atlas, AtlasConnector.TABLE_TYPE, "gone.old") == null && entity(atlas, AtlasConnector.VIEW_TYPE, "gone.old") == null);
            assertNull(entity(atlas, AtlasConnector.TABLE_TYPE, "gone.old"));
            assertNull(entity(atlas, AtlasConnector.VIEW_TYPE, "gone.old"));
            // The clean import drops only what the warehouse lacks; the table it holds stays.
            assertNotNull(entity(atlas, AtlasConnector.TABLE_TYPE, "sales.orders"));
        } finally {
            atlas.stop();
        }
    }

    /** The entity, as the Atlas REST API answers it, or null. */
    private static String entity(AtlasServer atlas, String type, String qualifiedName) throws Exception {
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(atlas.getAddress()
                + "/api/atlas/v2/entity/uniqueAttribute/type/" + type + "?attr:qualifiedName=" + qualifiedName)).build(), HttpResponse.BodyHandlers.ofString());
        // Any status other than 200, such as a missing entity, counts as absent.
        return r.statusCode() == 200 ? r.body() : null;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Checks every 200 ms for up to 30 seconds and returns quietly on timeout; the assertions
        // after each call catch a condition never met.
        for (long end = System.currentTimeMillis() + 30_000; !condition.call() && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
        }
    }
}
