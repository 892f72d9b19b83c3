/*
 * Drives SpillMaps built by SpillMapFactory under configuration overrides. With no memory allowed,
 * 3000 entries are added and half are rewritten, so entries go to disk. Every key must then come
 * back with its last value. A second map, given a memory size of 1, must take 80 large entries
 * again after removing them, without any spill to disk.
 */
package io.lornelix.server.spill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.conf.ConfSpillOptions;

import java.nio.file.Path;
import java.time.Duration;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpillMapTest {

    /**
     * Weighs an entry by character count, so a key k7 counts 2 and a 10,000-character value counts
     * 10,000.
     */
    private static final SpillMap.SizeEvaluator<String, String> SIZES = new SpillMap.SizeEvaluator<String, String>() {
        @Override
        public long getValueSize(String key, String value) {
            return value.length();
        }

        @Override
        public long getKeySize(String key) {
            return key.length();
        }
    };

    /** The way a grouped select keeps its groups: get or add each, then store it again with its new value. */
    @Test
    void spilledToDiskAMapKeepsEveryEntryWithItsLastValue(@TempDir Path dir) {
        // The overrides are set first, then optionsChange runs, then create; the second map
        // repeats that order after changing the memory size.
        ConfSpillOptions.SPILL_DISK_PATH.setOverride(dir.toString());
        ConfSpillOptions.SPILL_MEMORY_SIZE.setOverride("0");
        ConfSpillOptions.SPILL_MIN_TIME.setOverride("0");
        SpillMapFactory.optionsChange();
        SpillMap<String, String> map = SpillMapFactory.create("test", SIZES, false);
        // a spilled entry that never reaches the disk holds its place in purgatory, which then fills
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> fill(map));
        assertTrue(map.numberOfEvictionOnDisk() > 0, "entries went to disk");
        Map<String, String> all = new HashMap<>();
        // entries takes a factory for the pairs; SimpleEntry::new builds each one, and they are
        // copied into a HashMap for lookup by key.
        for (Map.Entry<String, String> e : map.entries(AbstractMap.SimpleEntry::new)) {
            all.put(e.getKey(), e.getValue());
        }
        assertEquals(3000, all.size());
        for (int i = 0; i < 3000; i++) {
            // Even keys were rewritten with w and odd keys keep their first value, so k4 maps to
            // w4 and k5 to v5.
            assertEquals((i % 2 == 0 ? "w" : "v") + i, all.get("k" + i));
        }
        map.clear();

        // the entries removed give their room back: filling the memory again spills nothing
        ConfSpillOptions.SPILL_MEMORY_SIZE.setOverride("1");
        SpillMapFactory.optionsChange();
        SpillMap<String, String> again = SpillMapFactory.create("test-remove", SIZES, false);
        String value = "v".repeat(10_000);
        for (int i = 0; i < 80; i++) {
            again.put("k" + i, value);
        }
        for (int i = 0; i < 80; i++) {
            // Each remove must return true, which shows the key was still present.
            assertTrue(again.remove("k" + i));
        }
        for (int i = 0; i < 80; i++) {
            again.put("k" + i, value);
        }
        assertEquals(0, again.numberOfEvictionOnDisk());
        again.clear();
    }

    private static void fill(SpillMap<String, String> map) {
        for (int i = 0; i < 3000; i++) {
            // putIfAbsent returns null for a key not yet present.
            assertNull(map.putIfAbsent("k" + i, "v" + i));
        }
        for (int i = 0; i < 3000; i += 2) {
            // putIfAbsent on an existing key returns its current value and leaves it in place, so
            // the put that follows is what stores the w value.
            assertEquals("v" + i, map.putIfAbsent("k" + i, "other"));
            map.put("k" + i, "w" + i);
        }
    }
}
