package io.lornelix.server.load;

import io.lornelix.Field;
import io.lornelix.VTable;
import io.lornelix.collection.Constants;
import io.lornelix.conf.ConfSecurityOptions;
import io.lornelix.exception.LoadColumnException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of the loaders that read files. A row is the prefix values (taken from the partition
 * directories), then the values read from the file, then the suffix values, one per field that is
 * not calculated, each converted to its field's type.
 */
abstract class AbstractFileDataLoader extends AbstractDataLoader {

    private final Field[] loadFields;

    protected AbstractFileDataLoader(LoadContext context, int masterNodeId, VTable vTable, int uniqueId, long limit,
            String user, String tableName) {
        super(context, masterNodeId, vTable, uniqueId, limit, user, tableName);
        this.loadFields = vTable == null ? new Field[0] : retrieveLoadFields(vTable);
    }

    private static Field[] retrieveLoadFields(VTable vTable) {
        List<Field> fields = new ArrayList<>();
        for (Field field : vTable.fields) {
            if (field.calcSource == null) {
                fields.add(field);
            }
        }
        return fields.toArray(new Field[0]);
    }

    /**
     * A bad line is counted and the load goes on.
     */
    @Override
    protected boolean isErrorFatal() {
        return false;
    }

    /**
     * Files are read as the requesting user when impersonation is on.
     */
    @Override
    protected boolean impersonateExecution() {
        return ConfSecurityOptions.IMPERSONATION.getBoolean();
    }

    /**
     * Turns a value as the file format gives it into a plain Java value for the field.
     */
    abstract Object extractValueFromNativeType(Field field, Object value);

    /**
     * The prefix and suffix values split on the load separator, and how many values are read from
     * the file between them.
     */
    LinePattern buildLinePattern() {
        String[] prefix = split(context.getPrefix());
        String[] suffix = split(context.getParams().getDataSuffix());
        int readLength = Math.max(0, loadFields.length - prefix.length - suffix.length);
        return new LinePattern(prefix, readLength, suffix);
    }

    private String[] split(String values) {
        if (StringUtils.isEmpty(values)) {
            return new String[0];
        }
        return Pattern.compile(context.getSeparator(), Pattern.LITERAL).split(values, -1);
    }

    Object[] buildLine(LinePattern linePattern, Object[] values) throws Exception {
        return buildLine(linePattern, index -> values[index], values.length);
    }

    /**
     * Values past the end of the read ones are null. Extra read values are ignored.
     *
     * @throws LoadColumnException when a value does not fit its field
     */
    Object[] buildLine(LinePattern linePattern, ColumnReader reader, int size) throws Exception {
        Object[] line = new Object[loadFields.length];
        int position = 0;
        for (String value : linePattern.prefix) {
            if (position < line.length) {
                line[position] = convert(loadFields[position], value);
                position++;
            }
        }
        for (int i = 0; i < linePattern.readLength; i++) {
            Field field = loadFields[position];
            Object value = i < size ? extractValueFromNativeType(field, reader.get(i)) : null;
            line[position++] = convert(field, value);
        }
        for (String value : linePattern.suffix) {
            if (position < line.length) {
                line[position] = convert(loadFields[position], value);
                position++;
            }
        }
        return line;
    }

    private Object convert(Field field, Object value) {
        if (value == null) {
            return Constants.NULL_VALUE;
        }
        try {
            return valueConverter.extractValue(field, value, false);
        } catch (Exception e) {
            throw new LoadColumnException(vTable.getName(), field.getName(), e);
        }
    }

    /**
     * Reads the value at a position of the current record.
     */
    @FunctionalInterface
    interface ColumnReader {
        Object get(int index) throws Exception;
    }

    static final class LinePattern {
        private final String[] prefix;
        private final int readLength;
        private final String[] suffix;

        LinePattern(String[] prefix, int readLength, String[] suffix) {
            this.prefix = prefix;
            this.readLength = readLength;
            this.suffix = suffix;
        }

        /**
         * How many values each record of the file must give.
         */
        int expectedReadLength() {
            return readLength;
        }

        int prefixLength() {
            return prefix.length;
        }
    }
}
