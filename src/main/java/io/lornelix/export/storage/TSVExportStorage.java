/*
 * Writes exported rows as gzip-compressed tab-separated text, one line per row. The constructor
 * adds a RefTree for each field without a calcSource, resolved against the matching field of the
 * index table. write evaluates each reference on a line, formats the value by field type, passes
 * the total character count to trySplit, then writes the line. Null values are written as \N, and
 * backslashes, tabs, newlines and carriage returns inside strings are escaped.
 */
package io.lornelix.export.storage;

import io.lornelix.Field;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.file.IO;
import io.lornelix.tree.Line;
import io.lornelix.tree.RefTree;
import io.lornelix.util.TimestampParser;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.time.Instant;
import java.util.zip.GZIPOutputStream;

public class TSVExportStorage extends ExportStorage {

    private final String QUOTE = "'";
    private OutputStreamWriter writer;

    public TSVExportStorage(VTable table, Table useIndex) {
        for (Field field : table.fields) {
            // Fields with a non-null calcSource are left out, so the exported columns are the
            // remaining fields, in order.
            if (field.calcSource == null) {
                Field indexField = useIndex.getField(field);
                references.add(new RefTree(table, indexField));
            }
        }
    }

    @Override
    public String getSeparator() {
        return null;
    }

    @Override
    public ExportType getType() {
        return ExportType.TEXT;
    }

    @Override
    protected void initWriter(String outputPath) throws IOException {
        // Closing this writer also finishes the gzip stream beneath it.
        writer = new OutputStreamWriter(new GZIPOutputStream(IO.getOutputStream(outputPath, false)));
    }

    @Override
    public void write(Line line, int irow) throws IOException {
        String[] csvLine = new String[references.size()];
        long currentSize = 0;
        for (int i = 0; i < references.size(); i++) {
            RefTree refTree = references.get(i);

            switch (refTree.getFieldType()) {
            case BOOLEAN: {
                // Booleans are evaluated as longs: zero prints "false" and any other value prints
                // "true".
                long val = refTree.evalLong(line);
                csvLine[i] = Constants.isNullValue(val) ? "\\N" : (val == 0 ? "false" : "true");
                break;
            }
            case TINYINT:
            case SMALLINT:
            case INT:
            case BIGINT: {
                long val = refTree.evalLong(line);
                csvLine[i] = Constants.isNullValue(val) ? "\\N" : Long.toString(val);
                break;
            }
            case FLOAT:
            case DOUBLE: {
                double val = refTree.evalDouble(line);
                csvLine[i] = Constants.isNullValue(val) ? "\\N" : Double.toString(val);
                break;
            }
            case TIMESTAMP: {
                Instant val = refTree.evalTimestamp(line);
                // TIMESTAMP fields with date precision are written as a date only.
                if (Field.TimeStampPrecision.isDate(refTree.getField().getTimestampPrecision())) {
                    csvLine[i] = Constants.isNullValue(val) ? "\\N" : TimestampParser.formatDate(val);
                } else {
                    csvLine[i] = Constants.isNullValue(val) ? "\\N" : TimestampParser.formatDateTime(val);
                }
                break;
            }
            case DATE: {
                Instant val = refTree.evalTimestamp(line);
                csvLine[i] = Constants.isNullValue(val) ? "\\N" : TimestampParser.formatDate(val);
                break;
            }
            case STRING: {
                Str val = refTree.evalStr(line);
                csvLine[i] = Constants.isNullValue(val) ? "\\N" : escape(val.toString());
                break;
            }
            default:
                break;
            }
            // The size estimate is the sum of the cell lengths in characters, before compression
            // and without tabs or the newline.
            currentSize += csvLine[i].length();
        }
        // trySplit runs before the write, so a row that would pass the limit goes into the new
        // file.
        trySplit(currentSize);
        writeLine(csvLine);
    }

    @Override
    public void close() throws IOException {
        // The null check covers the close that createNewPartitionSplit makes before the first
        // writer exists.
        if (writer != null) {
            writer.close();
        }
    }

    private void writeLine(String[] csvLine) throws IOException {
        boolean first = true;
        for (String s : csvLine) {
            if (!first) {
                // Tabs go only between cells, and a newline ends each row.
                writer.write('\t');
            }
            first = false;
            writer.write(s);
        }
        writer.write('\n');
    }

    private String escape(String s) {
        // Backslashes are doubled first, so the backslashes added by the later replacements are
        // not doubled again. A tab becomes the two characters "\t", and a literal "\N" string
        // becomes "\\N" and is not read as null.
        return s
                .replace("\\", "\\\\")
                .replace("\t", "\\t")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }
}
