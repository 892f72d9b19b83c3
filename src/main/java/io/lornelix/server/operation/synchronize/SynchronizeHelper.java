package io.lornelix.server.operation.synchronize;

import io.lornelix.Field;
import io.lornelix.VTable;
import io.lornelix.file.PartFile;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Rules shared by the synchronizations of a table with its source.
 */
public final class SynchronizeHelper {

    /**
     * Table property naming the change stream of the source (rows with a METADATA$ACTION column
     * telling INSERT or DELETE) that a synchronization reads.
     */
    public static final String STREAM_PROPERTY = "synchronize.stream";

    private SynchronizeHelper() {
    }

    /**
     * An external table whose source has a change stream can be synchronized from the stream
     * alone.
     */
    public static boolean supportStreamSynchronization(VTable vTable) {
        return vTable != null && vTable.isExternal() && StringUtils.isNotBlank(vTable.getProperty(STREAM_PROPERTY));
    }

    /**
     * Deleted rows that name no partition can only be removed by emptying the whole table.
     */
    public static boolean needTruncate(List<PartFile.KeyValue> partitions) {
        return partitions == null || partitions.isEmpty();
    }

    /**
     * The value as a SQL literal for a column of this type: numbers and booleans as they are,
     * anything else quoted, with its quotes doubled. Null, or a value that is not a number for a
     * number column, is NULL.
     */
    public static String getValue(Field.Type type, String value) {
        if (value == null || "\\N".equals(value)) {
            return "NULL";
        }
        switch (type) {
            case TINYINT:
            case SMALLINT:
            case INT:
            case BIGINT:
            case FLOAT:
            case DOUBLE:
                return isNumber(value) ? value.trim() : "NULL";
            case BOOLEAN:
                return "true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim()) ? "true" : "false";
            default:
                return "'" + value.replace("'", "''") + "'";
        }
    }

    private static boolean isNumber(String value) {
        try {
            Double.parseDouble(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
