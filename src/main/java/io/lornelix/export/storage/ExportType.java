/*
 * Lists the export formats with their field separator and file extension, and parses a format name
 * case-insensitively, throwing StandardException for an unknown name.
 */
package io.lornelix.export.storage;

import com.foundationdb.sql.StandardException;

import parquet.hadoop.metadata.CompressionCodecName;

public enum ExportType {

    CSV(",", ".csv.gz"),
    /**
     * TEXT carries no separator; TSVExportStorage writes tab characters itself.
     */
    TEXT(null, ".tsv.gz"),

    PARQUET(null, ".parquet") {
        @Override
        public String getExtension() {
            // The codec name is appended to the extension, giving ".parquet.snappy".
            String extensionName = "." + CompressionCodecName.SNAPPY.name().toLowerCase();
            return super.getExtension() + extensionName;
        }
    };

    private final String separator;
    protected final String extension;

    ExportType(String separator, String extension) {
        this.separator = separator;
        this.extension = extension;
    }

    public String getSeparator() {
        return separator;
    }

    public String getExtension() {
        return extension;
    }

    @Override
    public String toString() {
        return name();
    }

    public static ExportType fromString(String name) throws StandardException {
        for (ExportType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        throw new StandardException("Format '" + name + "' isn't supported yet.");
    }
}
