package io.lornelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.column.Bucket;
import io.lornelix.column.BucketStats;
import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.conf.WarehouseConfiguration;
import io.lornelix.server.Cluster;
import io.lornelix.server.PartitionManager;
import io.lornelix.tree.Line;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TablePersistenceTest {

    @Test
    void tableCreatedFilledAndCommittedIsLoadedBackWithItsColumnsAndRows(@TempDir Path tmp) throws Exception {
        ConfBaseOptions.WAREHOUSE.setOverride(tmp.toString());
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
        assertEquals(vt, Schemas.getVTable("default", "sales"));

        t.insertRow(0, new Object[] {"paris"}, new Object[] {10L});
        t.insertRow(0, new Object[] {"lyon"}, new Object[] {5L});
        t.insertRow(1, new Object[] {"paris"}, new Object[] {7L});
        vt.commit();

        Schemas.init().join();
        VTable loaded = Schemas.getVTable("default", "sales");
        assertNotNull(loaded);
        assertNotSame(vt, loaded);
        assertEquals(Arrays.asList("city", "amount"), loaded.fields());
        Table lt = loaded.getTable("sales0");
        lt.loadIfNeed();
        assertTrue(lt.isLoaded());
        assertEquals(3, lt.getNbLines());
        assertEquals(3, lt.getCount());

        Map<String, Long> sums = new HashMap<>();
        for (Index index : lt.getIndexes()) {
            index.initRowIds();
            for (Bucket bucket : index.vbuckets) {
                bucket.readLinesFastC(index, new Line(), null, null, (rowId, line) -> {
                    int rank = index.getRowIdentifier(rowId);
                    String key = index.getStr(0, index.getKeys(), index.getIndexKeyPosition(rank), index.getDimensionSize(0)).toString();
                    sums.merge(key, line.values.getLong(0), Long::sum);
                    return true;
                }, new BucketStats());
            }
        }
        Map<String, Long> expected = new HashMap<>();
        expected.put("paris", 17L);
        expected.put("lyon", 5L);
        assertEquals(expected, sums);
    }
}
