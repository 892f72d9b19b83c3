/*
 * Maps an export type to its storage writer, and only CSV receives the custom separator. Any other
 * type, null included, throws UnsupportedOperationException.
 */
package io.lornelix.export.storage;

import io.lornelix.Table;
import io.lornelix.VTable;

public class ExportFactory {

    private ExportFactory() {
    }

    public static ExportStorage create(ExportType type, String customSeparator, VTable vTable, Table table) {
        if (type == ExportType.CSV) {
            return new CSVExportStorage(vTable, table, customSeparator);
        } else if (type == ExportType.PARQUET) {
            return new ParquetExportStorage(vTable, table);
        } else if (type == ExportType.TEXT) {
            return new TSVExportStorage(vTable, table);
        }
        throw new UnsupportedOperationException("Type " + type + " isn't supported yet");
    }
}
