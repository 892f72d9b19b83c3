/*
 * Builds a one-partition warehouse in a temporary folder, makes table sales with key column city
 * and value column amount, inserts three rows and commits them. It then reloads every schema from
 * disk and checks that a new VTable comes back with the same fields. Its index sales0 must load
 * with three lines, and reading every bucket of every index, summing amount per decoded city, must
 * give paris 17 and lyon 5.
 */
package io.lornelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.column.Bucket;
import io.lornelix.column.BucketStats;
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
        TestWarehouse.init(tmp, 1);
        Table t = TestWarehouse.createTable("sales", new String[] {"count(*)"},
                new Field().init("city", Field.Type.STRING, true, false), new Field().init("amount", Field.Type.BIGINT, false, true));
        VTable vt = t.getVTable();
        assertEquals(vt, Schemas.getVTable("default", "sales"));

        t.insertRow(0, new Object[] {"paris"}, new Object[] {10L});
        t.insertRow(0, new Object[] {"lyon"}, new Object[] {5L});
        t.insertRow(1, new Object[] {"paris"}, new Object[] {7L});
        vt.commit();

        // join waits for the reload to finish, so the lookup below sees the VTable read back from
        // disk rather than the one made above.
        Schemas.init().join();
        VTable loaded = Schemas.getVTable("default", "sales");
        assertNotNull(loaded);
        assertNotSame(vt, loaded);
        assertEquals(Arrays.asList("city", "amount"), loaded.fields());
        Table lt = loaded.getTable("sales0");
        lt.loadIfNeed();
        assertTrue(lt.isLoaded());
        // The two paris rows stay two lines rather than merging, so the count(*) aggregate is 3 as
        // well.
        assertEquals(3, lt.getNbLines());
        assertEquals(3, lt.getCount());

        Map<String, Long> sums = new HashMap<>();
        for (Index index : lt.getIndexes()) {
            index.initRowIds();
            for (Bucket bucket : index.vbuckets) {
                bucket.readLinesFastC(index, new Line(), null, null, (rowId, line) -> {
                    // The bucket hands out row ids; the rank locates the row's key, and dimension
                    // 0 of the keys is city, the first field.
                    int rank = index.getRowIdentifier(rowId);
                    String key = index.getStr(0, index.getKeys(), index.getIndexKeyPosition(rank), index.getDimensionSize(0)).toString();
                    // Value 0 is amount. Merging with Long::sum adds the paris rows, 10 + 7 = 17,
                    // while lyon keeps its single 5.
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
