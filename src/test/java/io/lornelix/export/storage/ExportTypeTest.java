/*
 * Checks ExportType.fromString: names match regardless of case, each type carries its file
 * extension, and an unknown name throws StandardException.
 */
package io.lornelix.export.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.foundationdb.sql.StandardException;

class ExportTypeTest {

    @Test
    void formatNameIgnoresCaseAndUnknownIsRefused() throws StandardException {
        assertEquals(ExportType.CSV, ExportType.fromString("csv"));
        assertEquals(".parquet.snappy", ExportType.fromString("Parquet").getExtension());
        assertThrows(StandardException.class, () -> ExportType.fromString("xml"));
    }
}
