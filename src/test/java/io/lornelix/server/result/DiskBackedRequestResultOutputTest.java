/*
 * Fills a DiskBackedRequestResultOutput beyond its small limit, so part of it is written to files.
 * It then reads the result back page by page and checks that every row returns complete and in
 * insertion order, and that clear leaves the directory empty.
 */
package io.lornelix.server.result;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiskBackedRequestResultOutputTest {

    @TempDir
    Path dir;

    @Test
    void spilledToDiskAResultKeepsEveryRowInOrder() throws Exception {
        // With a limit of 3 and ten rows accepted, the output must have written to disk by the end
        // of the loop.
        DiskBackedRequestResultOutput output = new DiskBackedRequestResultOutput(dir.toFile(), 3);
        for (long i = 0; i < 10; i++) {
            output.acceptResult(new Object[]{i, "row" + i});
        }
        assertTrue(output.diskUsage() > 0, "full chunks are written to disk");
        assertEquals(10, output.getResultsForCache().size(), "reading for the cache consumes nothing");

        List<Object[]> all = new ArrayList<>();
        List<Object[]> page;
        // Each page holds at most the requested count, and an empty page once everything is read
        // ends the loop.
        while (!(page = output.fetchResults(4)).isEmpty()) {
            assertTrue(page.size() <= 4);
            all.addAll(page);
        }
        assertEquals(10, all.size());
        for (int i = 0; i < 10; i++) {
            assertEquals((long) i, all.get(i)[0]);
            assertEquals("row" + i, all.get(i)[1]);
        }
        output.clear();
        assertEquals(0, new File(dir.toFile().getPath()).list().length, "chunk files are deleted once read");
    }
}
