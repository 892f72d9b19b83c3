/*
 * Writes rows of a table as CSV. The constructor builds one RefTree per stored field, resolved
 * through useIndex, and the column order follows table.fields. initWriter wraps the output in gzip
 * and UTF-8 and must run before write. Each write formats the row's values to text, sums their
 * lengths, calls trySplit and then hands the row to the CSVWriter. close releases the writer.
 */
package io.lornelix.export.storage;

import au.com.bytecode.opencsv.CSVWriter;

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
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes gzip-compressed CSV: the separator given (a comma by default), values quoted, quotes and
 * backslashes escaped with a backslash as the CSV load reads them. Null is an empty value, a null
 * string \N (an empty one stays an empty string).
 */
public class CSVExportStorage extends ExportStorage {

    /**
     * Only the first character of the separator text is used, so a custom separator "|;" writes
     * '|'.
     */
    private final char separator;
    private CSVWriter writer;

    public CSVExportStorage(VTable table, Table useIndex, String customSeparator) {
        // A null or empty custom separator falls back to the separator of ExportType.CSV.
        String separatorText = StringUtils.isEmpty(customSeparator) ? ExportType.CSV.getSeparator() : customSeparator;
        this.separator = separatorText.charAt(0);
        for (Field field : table.fields) {
            // Calculated fields (calcSource set) are skipped, so the file holds only stored
            // columns and references.get(i) is the i-th column of each line.
            if (field.calcSource == null) {
                references.add(new RefTree(table, useIndex.getField(field)));
            }
        }
    }

    @Override
    public ExportType getType() {
        return ExportType.CSV;
    }

    @Override
    protected void initWriter(String outputPath) throws IOException {
        // The escape character is a backslash, matching the escaping described for the CSV load.
        writer = new CSVWriter(new OutputStreamWriter(new GZIPOutputStream(IO.getOutputStream(outputPath, false)), StandardCharsets.UTF_8),
                separator, CSVWriter.DEFAULT_QUOTE_CHARACTER, '\\');
    }

    @Override
    public void write(Line line, int irow) throws IOException {
        String[] csvLine = new String[references.size()];
        // The size is counted in characters, not bytes: the values "12", "true" and "" add up to
        // 6.
        long currentSize = 0;
        for (int i = 0; i < references.size(); i++) {
            csvLine[i] = format(references.get(i), line);
            currentSize += csvLine[i].length();
        }
        // trySplit runs before writeNext, so it sees this row's size before the row reaches the
        // writer.
        trySplit(currentSize);
        writer.writeNext(csvLine);
    }

    private static String format(RefTree refTree, Line line) {
        switch (refTree.getFieldType()) {
            case BOOLEAN: {
                long val = refTree.evalLong(line);
                // Any nonzero value prints as "true": 2 gives "true" and 0 gives "false".
                return Constants.isNullValue(val) ? "" : (val == 0 ? "false" : "true");
            }
            case TINYINT:
            case SMALLINT:
            case INT:
            case BIGINT: {
                long val = refTree.evalLong(line);
                return Constants.isNullValue(val) ? "" : Long.toString(val);
            }
            case FLOAT:
            case DOUBLE: {
                double val = refTree.evalDouble(line);
                return Constants.isNullValue(val) ? "" : Double.toString(val);
            }
            case TIMESTAMP: {
                Instant val = refTree.evalTimestamp(line);
                if (Constants.isNullValue(val)) {
                    return "";
                }
                // A timestamp field whose precision is a date prints without its time part.
                return Field.TimeStampPrecision.isDate(refTree.getField().getTimestampPrecision())
                        ? TimestampParser.formatDate(val) : TimestampParser.formatDateTime(val);
            }
            case DATE: {
                Instant val = refTree.evalTimestamp(line);
                return Constants.isNullValue(val) ? "" : TimestampParser.formatDate(val);
            }
            case STRING: {
                Str val = refTree.evalStr(line);
                // A null string becomes \N while an empty Str gives "", so the two stay distinct
                // on reload.
                return Constants.isNullValue(val) ? "\\N" : val.toString();
            }
            default:
                // Types without a case give an empty value, the same text as a null.
                return "";
        }
    }

    @Override
    public void close() throws IOException {
        if (writer != null) {
            // The writer is set to null after closing, so a second close does nothing.
            writer.close();
            writer = null;
        }
    }
}
