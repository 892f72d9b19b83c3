package io.lornelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.conf.ConfOption;
import io.lornelix.conf.ConfSecurityOptions;
import io.lornelix.conf.WarehouseConfiguration;
import io.lornelix.server.Cluster;
import io.lornelix.server.PartitionManager;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A warehouse on S3: S3Proxy on localhost:8081 (identity lornelix, credential lornelix-secret,
 * bucket lornelix), which the run starts.
 */
class S3WarehouseTest {

    private static final List<ConfOption> S3_OPTIONS = List.of(ConfBaseOptions.WAREHOUSE, ConfBaseOptions.W_S3_ENDPOINT,
            ConfBaseOptions.W_S3_BUCKET, ConfBaseOptions.W_S3_KEY, ConfBaseOptions.S3_COMPATIBLE, ConfBaseOptions.S3_REGION,
            ConfSecurityOptions.S3_ACCESS_KEY, ConfSecurityOptions.S3_SECRET_KEY);

    private static boolean s3ProxyUp() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("localhost", 8081), 1000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    void aTableSavedToS3IsLoadedAgain(@TempDir Path local) throws Exception {
        assumeTrue(s3ProxyUp());
        ConfBaseOptions.WAREHOUSE.setOverride("s3a://lornelix/warehouse-test");
        ConfBaseOptions.W_S3_ENDPOINT.setOverride("http://localhost:8081");
        ConfBaseOptions.W_S3_BUCKET.setOverride("lornelix");
        ConfBaseOptions.W_S3_KEY.setOverride("warehouse-test-" + System.nanoTime());
        ConfBaseOptions.S3_COMPATIBLE.setOverride("true");
        ConfBaseOptions.S3_REGION.setOverride("us-east-1");
        ConfSecurityOptions.S3_ACCESS_KEY.setOverride("lornelix");
        ConfSecurityOptions.S3_SECRET_KEY.setOverride("lornelix-secret");
        try {
            WarehouseConfiguration.getInstance().init();
            Cluster.getInstance().getHost().setHostIdentifier(0);
            Cluster.getInstance().getHost().setPrimaryMaster(true);
            PartitionManager.resetNbPartsByNode(1);

            VTable vt = new VTable("sales", Schemas.create("default"));
            Field city = new Field().init("city", Field.Type.STRING, true, false);
            Field amount = new Field().init("amount", Field.Type.BIGINT, false, true);
            vt.fields = new Field[] {city, amount};
            vt.addField(city);
            vt.addField(amount);
            Table t = vt.addTableAndInit("sales0", new Field[] {city.clone(), amount.clone()}, new String[] {"count(*)"}, null, true, null);
            vt.create("test", "CREATE TABLE sales (city STRING, amount BIGINT)");
            t.insertRow(0, new Object[] {"paris"}, new Object[] {10L});
            t.insertRow(0, new Object[] {"lyon"}, new Object[] {5L});
            vt.commit();

            Schemas.init().join();
            VTable loaded = Schemas.getVTable("default", "sales");
            assertNotSame(vt, loaded);
            Table lt = loaded.getTable("sales0");
            lt.loadIfNeed();
            assertEquals(2, lt.getNbLines());
        } finally {
            S3_OPTIONS.forEach(ConfOption::clearOverride);
            ConfBaseOptions.WAREHOUSE.setOverride(local.toString());
            WarehouseConfiguration.getInstance().init();
        }
    }
}
