/*
 * Checks the write cycle of a column bucket: added lines stay unseen until close and commit, a
 * later add is dropped by rollback, and after compact the bucket saves to a stream and loads back
 * from the same root directory. The read helper walks lines with readLinesFastC, optionally
 * limited to a bitmap of row ids, and turns each line into "rowId:amount:label".
 */
package io.lornelix.column;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.Field;
import io.lornelix.Table;
import io.lornelix.collection.Constants;
import io.lornelix.conf.ConfStorageOptions;
import io.lornelix.tree.Line;
import io.lornelix.tree.Values;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.roaringbitmap.RoaringBitmap;

class BucketTest {

    private static List<String> read(Bucket bucket, RoaringBitmap rows) throws IOException {
        List<String> res = new ArrayList<>();
        Line line = new Line();
        // Two value slots, one for each value field of the table below.
        line.values = new Values(2);
        bucket.readLinesFastC(null, line, null, rows, (rowId, l) -> {
            res.add(rowId + ":" + l.values.getLong(0) + ":" + l.values.getStr(1, Field.Type.STRING));
            return true;
        }, new BucketStats());
        return res;
    }

    @Test
    void linesAreSeenOnceCommittedAndSurviveSaveAndLoad(@TempDir Path tmp) throws IOException {
        ConfStorageOptions.PAGES.setOverride(2);
        Table table = Table.newForTests("bt");
        table.valFields = new Field[] {
            new Field().init("amount", Field.Type.BIGINT, false, true),
            new Field().init("label", Field.Type.STRING, false, true)};
        table.oneFilePerColumn = true;
        String root = tmp.toString() + "/part-0/";
        Bucket bucket = BucketFactory.getInstance().createBucket(table, BucketFactory.getInstance().getDefaultType()).init(root, "bucket0");
        bucket.initMinRow(1);

        bucket.add(0, new Object[] {5L, "a"});
        // Nulls read back as NULL_LONG for the number and as the text NULL for the string.
        bucket.add(1, new Object[] {Constants.NULL_VALUE, null});
        // An int given for the BIGINT column reads back as the long 7.
        bucket.add(0, new Object[] {7, "b"});
        // Added lines are invisible until close and commit.
        assertTrue(read(bucket, null).isEmpty());
        bucket.close(true);
        bucket.commit();
        // Lines come back in insertion order, with their row ids 0, 1 and 0.
        assertEquals(List.of("0:5:a", "1:" + Constants.NULL_LONG + ":NULL", "0:7:b"), read(bucket, null));

        bucket.add(2, new Object[] {1L, "c"});
        // rollback drops the uncommitted line for row 2, so the bucket still holds three lines.
        bucket.rollback();
        bucket.compact(null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            bucket.save(out);
        }
        // load is given the root the bucket was created with, together with the saved stream.
        Bucket loaded = new Bucket(table).load(root, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 0);
        assertEquals(bucket.getSize(), loaded.getSize());
        // Filtering on row 0 keeps only the two lines added with row id 0.
        assertEquals(List.of("0:5:a", "0:7:b"), read(loaded, RoaringBitmap.bitmapOf(0)));
        assertEquals(3, read(loaded, null).size());
    }
}
