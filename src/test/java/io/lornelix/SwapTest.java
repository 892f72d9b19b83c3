/*
 * Round-trips data through Swap, keyed by table name. Values written between startSwap and endSwap
 * under string keys are read back between startUnswap and endUnswap with their types kept: an int
 * array, nested arrays of ArrayLong and ArrayPooledByteArray, a list of short arrays, and null
 * slots. Swap.updatePath is static, so it points the swap directory at the temporary folder first.
 * After Swap.clean for the table, reading fails.
 */
package io.lornelix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.lornelix.collection.ArrayLong;
import io.lornelix.collection.ArrayPooledByteArray;
import io.lornelix.collection.PooledByteArray;

import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SwapTest {

    @Test
    void swappedDataComesBackWithItsTypesUntilTheTableIsCleaned(@TempDir Path tmp) {
        Swap.updatePath(tmp.toString());
        Swap swap = Swap.create("db.t", 3);
        ArrayLong counts = new ArrayLong();
        counts.add(4L);
        counts.add(9L);
        ArrayPooledByteArray strs = new ArrayPooledByteArray();
        strs.add(PooledByteArray.NULL);
        strs.add(new PooledByteArray("max".getBytes(), 3, true));
        ArrayList<short[]> bits = new ArrayList<>(Arrays.asList(new short[] {1, 2}));

        swap.startSwap();
        swap.swap(new int[] {0, 8, 4}, "vrows");
        // The null second slot must come back as null, not as an empty array.
        swap.swap(new Object[] {new ArrayLong[] {counts}, null}, "agg.long");
        swap.swap(new Object[] {new ArrayPooledByteArray[] {strs}, new ArrayList[] {bits}}, "agg.str");
        swap.endSwap();

        swap.startUnswap();
        assertArrayEquals(new int[] {0, 8, 4}, (int[]) swap.unswap("vrows"));
        Object[] longs = (Object[]) swap.unswap("agg.long");
        ArrayLong c = ((ArrayLong[]) longs[0])[0];
        assertEquals(2, c.size);
        assertEquals(9L, c.get[1]);
        assertNull(longs[1]);
        Object[] other = (Object[]) swap.unswap("agg.str");
        ArrayPooledByteArray s = ((ArrayPooledByteArray[]) other[0])[0];
        // The NULL marker comes back as the very same instance, not as a copy with equal bytes, so
        // callers can compare it by identity.
        assertSame(PooledByteArray.NULL, s.get[0]);
        assertEquals("max", new String(s.get[1].getBytes()));
        // Inside the ArrayList array, the list keeps its short[] element type.
        assertArrayEquals(new short[] {1, 2}, (short[]) ((ArrayList<?>[]) other[1])[0].get(0));
        swap.endUnswap();

        Swap.clean("db.t");
        // Once the table is cleaned, even a key that was swapped can no longer be read.
        assertThrows(UncheckedIOException.class, () -> swap.unswap("vrows"));
    }
}
