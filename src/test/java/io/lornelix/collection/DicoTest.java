/*
 * Exercises the dictionaries that map values to dense int ids. Words, longs, timestamps and ints
 * are added and read back by id and by value, then pushed through save and load with the
 * saveAndLoad helper, which writes to memory and reads into a fresh dictionary of the given type.
 * The count-distinct variant is also checked for the extra global id it keeps per entry across
 * copy, save, load and doCopy.
 */
package io.lornelix.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.Dictionary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Instant;

import org.junit.jupiter.api.Test;

class DicoTest {

    /**
     * Round-trips a dictionary through a byte array; the caller chooses the type of the empty
     * dictionary that load fills.
     */
    private static AbstractDico saveAndLoad(AbstractDico dico, Dictionary.Type type) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            dico.save(out);
        }
        AbstractDico loaded = DicoFactory.newDico(type);
        loaded.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return loaded;
    }

    @Test
    void wordsKeepTheirIdsThroughSaveAndLoadPastAResize() throws IOException {
        AbstractDico dico = DicoFactory.newDico(Dictionary.Type.BYTE);
        // Ids are handed out in insertion order from 0, so word i gets id i.
        for (int i = 0; i < 5000; i++) {
            assertEquals(i, dico.add("word" + i));
        }
        // Adding a word already present returns its existing id and adds no entry.
        assertEquals(7, dico.add("word7"));
        // The null marker takes the next id, 5000, which makes 5001 entries.
        dico.add(Constants.NULL_VALUE);
        AbstractDico loaded = saveAndLoad(dico, Dictionary.Type.BYTE);
        assertEquals(5001, loaded.size());
        assertEquals("word4321", loaded.getStr(4321).toString());
        assertEquals(4321, loaded.getId(new Str("word4321")));
        // Entry 5000 is the null marker added above, and it still reads as null after loading.
        assertTrue(Constants.isNullValue(loaded.getStr(5000)));
        assertNull(loaded.getId("absent"));
        // A loaded dictionary goes on assigning ids after its last one.
        assertEquals(5001, loaded.add("new"));

        // a map that does not resize keeps its own capacity: its words are found where it put them
        AbstractDico fixed = Dico.newDico(16, false);
        fixed.add("word4321");
        assertEquals(0, saveAndLoad(fixed, Dictionary.Type.BYTE).getId(new Str("word4321")));
    }

    @Test
    void typedDictionariesReadBackValuesAndNulls() throws IOException {
        AbstractDico longs = DicoFactory.newDico(Dictionary.Type.LONG);
        longs.add(0L);
        longs.add(-5L);
        longs.add(Constants.NULL_VALUE);
        AbstractDico loaded = saveAndLoad(longs, Dictionary.Type.LONG);
        // Longs, including zero and negatives, come back by id, and the null marker reads as
        // NULL_LONG.
        assertEquals(-5L, loaded.getLong(1));
        assertEquals(Constants.NULL_LONG, loaded.getLong(2));
        assertEquals(1, loaded.getId(-5L));
        // A long entry also gives its decimal text.
        assertEquals("0", loaded.getStr(0).toString());

        AbstractDico times = DicoFactory.newDico(Dictionary.Type.TIMESTAMP);
        Instant t = Instant.parse("2021-03-04T05:06:07.123Z");
        times.add(t);
        times.add(Constants.NULL_INSTANT);
        assertEquals(t, times.getTimestamp(0));
        assertEquals(Constants.NULL_INSTANT, times.getTimestamp(1));
        // The text form of a timestamp entry maps back to the same entry, so adding it returns id
        // 0 rather than a new id.
        assertEquals(0, times.add(times.getStr(0)));

        AbstractDico ints = DicoFactory.newDico(Dictionary.Type.INT);
        ints.add(Constants.NULL_VALUE);
        // A null int entry reads as NULL_LONG in long form and as NaN in double form.
        assertEquals(Constants.NULL_LONG, ints.getLong(0));
        assertTrue(Double.isNaN(ints.getDouble(0)));
    }

    @Test
    void countDistinctDictionaryKeepsGlobalIdsAcrossCopyAndLoad() throws IOException {
        AbstractDico base = DicoFactory.newDico(Dictionary.Type.BYTE);
        base.add("a");
        AbstractCountDistinctDico cd = (AbstractCountDistinctDico) DicoFactory.newDico(DicoFactory.getCountDistinctType(Dictionary.Type.BYTE));
        // copy brings in base's words without global ids, and those read as -1.
        cd.copy(base);
        assertEquals(-1, cd.getGlobalId(0));
        cd.addGlobal("b", 42);
        // addGlobal on a word already present returns its local id, so "a" keeps 0.
        assertEquals(0, cd.addGlobal("a"));
        assertEquals(42, cd.getGlobalId(cd.getId("b")));

        AbstractCountDistinctDico loaded = (AbstractCountDistinctDico) saveAndLoad(cd, Dictionary.Type.BYTE_CD);
        // "b" holds local id 1, after "a" at 0, and its global id 42 survives save, load and
        // doCopy.
        assertEquals(42, loaded.getGlobalId(1));
        AbstractCountDistinctDico copy = (AbstractCountDistinctDico) loaded.doCopy();
        assertEquals(42, copy.getGlobalId(1));

        AbstractCountDistinctDico longs = (AbstractCountDistinctDico) DicoFactory.newDico(DicoFactory.getCountDistinctType(Dictionary.Type.LONG));
        // The long-valued variant records global ids the same way.
        longs.addGlobal(7L, 3);
        assertEquals(3, longs.getGlobalId(longs.getId(7L)));
    }
}
