/*
 * Checks how SynchronizeHelper turns a partition value into an SQL literal for its column type,
 * and when deleted rows call for emptying the whole table.
 */
package io.lornelix.server.operation.synchronize;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.Field;
import io.lornelix.file.PartFile;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class SynchronizeHelperTest {

    @Test
    void partitionValuesBecomeSafeLiterals() {
        assertEquals("42", SynchronizeHelper.getValue(Field.Type.BIGINT, "42"));
        // Text that does not read as a number for an INT column comes back as the NULL literal
        // instead of being copied into the statement.
        assertEquals("NULL", SynchronizeHelper.getValue(Field.Type.INT, "1 OR 1=1"));
        // A string is wrapped in single quotes, with each quote inside doubled.
        assertEquals("'it''s'", SynchronizeHelper.getValue(Field.Type.STRING, "it's"));
        assertEquals("NULL", SynchronizeHelper.getValue(Field.Type.STRING, null));
    }

    @Test
    void deletedRowsWithoutPartitionNeedTheWholeTable() {
        // With no partition key/value pair, truncation is needed; a single pair is enough to avoid
        // it.
        assertTrue(SynchronizeHelper.needTruncate(Collections.emptyList()));
        assertFalse(SynchronizeHelper.needTruncate(Collections.singletonList(new PartFile.KeyValue("year", "2020"))));
    }
}
