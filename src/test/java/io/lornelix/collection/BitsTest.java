/*
 * Checks that Bits collects int ids into a short array that, after commit with true, holds each id
 * once in ascending order and converts to and from a RoaringBitmap.
 */
package io.lornelix.collection;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.roaringbitmap.RoaringBitmap;

class BitsTest {

    @Test
    void idsAreKeptOnceSortedAndSurviveTheRoaringForm() {
        short[] bits = Bits.create();
        for (int id : new int[] {70000, 3, 5, 3, 0}) {
            bits = Bits.addBit(bits, id);
        }
        bits = Bits.commit(bits, true);
        RoaringBitmap bitmap = Bits.toRoaringBitmap(bits);
        assertArrayEquals(new int[] {0, 3, 5, 70000}, bitmap.toArray());
        assertEquals(4, Bits.count(Bits.create(bitmap, true)));
        // The repeated 3 is not counted: five adds give four distinct ids, and four ids take ten
        // shorts.
        assertEquals(2 + 2 * 4, bits.length);
    }
}
