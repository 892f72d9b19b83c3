/*
 * Converts raw row cells into typed dimension and value arrays for a Table, fills in calculated
 * fields, and serializes object arrays with a one-byte type tag before each element. extractDims
 * and extractValues walk the table's Field array beside the row and send each non-string cell
 * through extractValue, which picks convertStoreValue or convertValue and stores the result in the
 * per-instance cache. updateDimAndValuesFromCalcFields or computeCalc then evaluates calculated
 * fields over the arrays those methods produced, using the same cache. The static WRITERS and
 * READERS maps, filled once in the static block, drive writeOne, readOne and the array forms write
 * and read.
 */
package io.lornelix;

import io.lornelix.collection.Constants;
import io.lornelix.exception.LoadColumnException;
import io.lornelix.tree.Line;
import io.lornelix.util.TimestampParser;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ValueConverter {
    /**
     * Shared zero-length result returned by extractValues for a table without values and by read
     * for a count of 0.
     */
    private static final Object[] EMPTY_ARRAY = new Object[0];

    /**
     * One-byte tags that writeOne puts before each payload and readOne uses to pick a reader; each
     * tag must stay distinct and match between a writer and its reader.
     */
    private static final byte BYTE_TYPE = 'B';
    private static final byte SHORT_TYPE = 'S';
    private static final byte INT_TYPE = 'I';
    private static final byte LONG_TYPE = 'L';
    private static final byte FLOAT_TYPE = 'F';
    private static final byte DOUBLE_TYPE = 'D';
    private static final byte STRING_TYPE = 'C';
    private static final byte NULL_TYPE = 'N';
    private static final byte INSTANT_TYPE = 'T';

    /**
     * Either the map-backed cache or the no-op one, chosen once in the constructor from useCache
     * and never replaced.
     */
    private final ValueConverterCache cache;
    /**
     * When true, a NumberFormatException during conversion yields Constants.NULL_VALUE instead of
     * propagating.
     */
    private final boolean noCheck;
    /**
     * When true, calculated fields are read from the row like plain fields in extractDims, and
     * both calc methods return at once.
     */
    private final boolean noCalcFields;
    /**
     * When true, extractValue uses the store conversion for values as well as dimensions.
     */
    private final boolean fromStore;
    /**
     * Non-null switches on add-index mode; its fields are consulted by isDimFromAnotherIndex.
     */
    private final Table addIndexSourceTable;
    private final FloatingDecimalParser floatingDecimalParser;
    private final TimestampConverter timestampConverter;
    private final DateConverter dateConverter;

    /**
     * Keyed by exact runtime class, so writeOne finds a writer only for these classes and writes
     * anything else, such as a Boolean, as its toString text.
     */
    private static final Map<Class<?>, ObjectWriter> WRITERS = new HashMap<>();
    private static final Map<Byte, ObjectReader> READERS = new HashMap<>();

    /**
     * Delegates to the JDK parsers, whose NumberFormatException on bad text reaches extractValue
     * and is mapped to NULL_VALUE under noCheck.
     */
    private static final FloatingDecimalParser DEFAULT_FLOATING_DECIMAL_PARSER = new FloatingDecimalParser() {
        @Override
        public float parseFloat(String str) throws NumberFormatException {
            return Float.parseFloat(str);
        }

        @Override
        public double parseDouble(String str) throws NumberFormatException {
            return Double.parseDouble(str);
        }
    };

    /**
     * Reached only for values that are not Instant, LocalDateTime, LocalDate or Number; empty text
     * becomes Constants.NULL_INSTANT, anything else is parsed with the field passed along.
     */
    public static final TimestampConverter DEFAULT_TIMESTAMP_CONVERTER = (field, value) -> {
        String s = value.toString();
        if (s.isEmpty()) {
            return Constants.NULL_INSTANT;
        }
        return TimestampParser.turnToInstant(s, field);
    };

    /**
     * Same shape as the timestamp converter, but parses with turnToDate, which takes no field.
     */
    public static final DateConverter DEFAULT_DATE_CONVERTER = (field, value) -> {
        String s = value.toString();
        if (s.isEmpty()) {
            return Constants.NULL_INSTANT;
        }
        return TimestampParser.turnToDate(s);
    };

    static {
        // Each writer is paired with the reader for the tag it emits, so a value written by
        // writeOne comes back from readOne as the same boxed type.
        WRITERS.put(Byte.class, (ds, v) -> ValueConverter.write(ds, (Byte) v));
        READERS.put(BYTE_TYPE, ValueConverter::readByte);

        WRITERS.put(Short.class, (ds, v) -> ValueConverter.write(ds, (Short) v));
        READERS.put(SHORT_TYPE, ValueConverter::readShort);

        WRITERS.put(Integer.class, (ds, v) -> ValueConverter.write(ds, (Integer) v));
        READERS.put(INT_TYPE, ValueConverter::readInteger);

        WRITERS.put(Long.class, (ds, v) -> ValueConverter.write(ds, (Long) v));
        READERS.put(LONG_TYPE, ValueConverter::readLong);

        WRITERS.put(Float.class, (ds, v) -> ValueConverter.write(ds, (Float) v));
        READERS.put(FLOAT_TYPE, ValueConverter::readFloat);

        WRITERS.put(Double.class, (ds, v) -> ValueConverter.write(ds, (Double) v));
        READERS.put(DOUBLE_TYPE, ValueConverter::readDouble);

        WRITERS.put(String.class, (ds, v) -> ValueConverter.write(ds, (String) v));
        READERS.put(STRING_TYPE, ValueConverter::readString);

        // The null marker is written as its tag alone with no payload, and reads back as
        // Constants.NULL_VALUE.
        WRITERS.put(Constants.NULL_VALUE.getClass(), (ds, v) -> ds.writeByte(NULL_TYPE));
        READERS.put(NULL_TYPE, ds -> Constants.NULL_VALUE);

        WRITERS.put(Instant.class, (ds, v) -> ValueConverter.write(ds, (Instant) v));
        READERS.put(INSTANT_TYPE, ValueConverter::readInstant);
    }

    /**
     * useCache picks the map-backed cache, which keeps one converted value per Field; otherwise
     * the no-op cache makes every call convert again.
     */
    public ValueConverter(boolean useCache, boolean noCheck, boolean noCalcFields, boolean fromStore, Table addIndexSourceTable, FloatingDecimalParser floatingDecimalParser, TimestampConverter timestampConverter, DateConverter dateConverter) {
        if (useCache) {
            cache = new ConcurrentHashMapValueConverterCache();
        } else {
            cache = VoidValueConverterCache.INSTANCE;
        }
        this.noCheck = noCheck;
        this.noCalcFields = noCalcFields;
        this.fromStore = fromStore;
        this.addIndexSourceTable = addIndexSourceTable;
        this.floatingDecimalParser = floatingDecimalParser;
        this.timestampConverter = timestampConverter;
        this.dateConverter = dateConverter;
    }

    /**
     * Leaves fromStore false, so plain values go through convertValue.
     */
    public ValueConverter(boolean useCache, boolean noCheck, boolean noCalcFields, Table addIndexSourceTable, FloatingDecimalParser floatingDecimalParser, TimestampConverter timestampConverter, DateConverter dateConverter) {
        this(useCache, noCheck, noCalcFields, false, addIndexSourceTable, floatingDecimalParser, timestampConverter, dateConverter);
    }

    public ValueConverter(boolean useCache, boolean noCheck, boolean noCalcFields, Table addIndexSourceTable) {
        this(useCache, noCheck, noCalcFields, addIndexSourceTable, DEFAULT_FLOATING_DECIMAL_PARSER, DEFAULT_TIMESTAMP_CONVERTER, DEFAULT_DATE_CONVERTER);
    }

    /**
     * Uses the default parsers and converters with calculation enabled and no add-index source
     * table.
     */
    public ValueConverter(boolean useCache, boolean noCheck, boolean fromStore) {
        this(useCache, noCheck, false, fromStore, null, DEFAULT_FLOATING_DECIMAL_PARSER, DEFAULT_TIMESTAMP_CONVERTER, DEFAULT_DATE_CONVERTER);
    }

    public ValueConverter(boolean useCache, boolean noCheck) {
        this(useCache, noCheck, false, null, DEFAULT_FLOATING_DECIMAL_PARSER, DEFAULT_TIMESTAMP_CONVERTER, DEFAULT_DATE_CONVERTER);
    }

    /**
     * Copies every setting but always uses a new, empty map-backed cache, whatever this instance
     * was built with.
     */
    public ValueConverter cloneAsCached() {
        return new ValueConverter(true, noCheck, noCalcFields, fromStore, addIndexSourceTable, floatingDecimalParser, timestampConverter, dateConverter);
    }

    private static void write(DataOutput dataOutput, Byte v) throws IOException {
        dataOutput.writeByte(BYTE_TYPE);
        dataOutput.writeByte(v);
    }

    private static Object readByte(DataInputStream ds) throws IOException {
        return ds.readByte();
    }

    /**
     * A short is written as a four-byte int and narrowed back in readShort, so the payload is four
     * bytes, not two.
     */
    private static void write(DataOutput dataOutput, Short v) throws IOException {
        dataOutput.writeByte(SHORT_TYPE);
        dataOutput.writeInt(v);
    }

    private static Object readShort(DataInputStream ds) throws IOException {
        return (short) ds.readInt();
    }

    private static void write(DataOutput dataOutput, Integer v) throws IOException {
        dataOutput.writeByte(INT_TYPE);
        dataOutput.writeInt(v);
    }

    private static Object readInteger(DataInputStream ds) throws IOException {
        return ds.readInt();
    }

    private static void write(DataOutput dataOutput, Long v) throws IOException {
        dataOutput.writeByte(LONG_TYPE);
        dataOutput.writeLong(v);
    }

    private static Object readLong(DataInputStream ds) throws IOException {
        return ds.readLong();
    }

    private static void write(DataOutput dataOutput, Float v) throws IOException {
        dataOutput.writeByte(FLOAT_TYPE);
        dataOutput.writeFloat(v);
    }

    private static Object readFloat(DataInputStream ds) throws IOException {
        return ds.readFloat();
    }

    private static void write(DataOutput dataOutput, Double v) throws IOException {
        dataOutput.writeByte(DOUBLE_TYPE);
        dataOutput.writeDouble(v);
    }

    private static Object readDouble(DataInputStream ds) throws IOException {
        return ds.readDouble();
    }

    /**
     * Only epoch milliseconds are written, so any sub-millisecond part of the Instant is dropped
     * on the way through.
     */
    private static void write(DataOutput dataOutput, Instant t) throws IOException {
        dataOutput.writeByte(INSTANT_TYPE);
        dataOutput.writeLong(t.toEpochMilli());
    }

    private static Object readInstant(DataInputStream ds) throws IOException {
        long milli = ds.readLong();
        return Instant.ofEpochMilli(milli);
    }

    /**
     * Layout is tag, four-byte length of the UTF-8 bytes, then the bytes; the length counts bytes,
     * not chars.
     */
    private static void write(DataOutput dataOutput, String v) throws IOException {
        dataOutput.writeByte(STRING_TYPE);
        byte[] bytes = v.getBytes(StandardCharsets.UTF_8);
        dataOutput.writeInt(bytes.length);
        dataOutput.write(bytes);
    }

    /**
     * Also serves as readOne's fallback for unknown tags, so it expects a four-byte length right
     * after the tag.
     */
    private static Object readString(DataInputStream ds) throws IOException {
        int size = ds.readInt();
        byte[] data = new byte[size];
        ds.readFully(data);
        return new String(data, StandardCharsets.UTF_8);
    }

    public boolean isAddIndex() {
        return addIndexSourceTable != null;
    }

    /**
     * True only in add-index mode when the source table has a matching field that is itself a
     * dimension; such dims are taken from the row rather than recalculated.
     */
    public boolean isDimFromAnotherIndex(Field field) {
        if (addIndexSourceTable == null) return false;
        Field fieldFromIndexSource = addIndexSourceTable.getField(field);
        return fieldFromIndexSource != null && fieldFromIndexSource.isDimension();
    }

    /**
     * Walks the row by position, so fields[n] must describe line[n] and the row must not be longer
     * than the field array. The dims array is sized from getDimCount; pdim advances once per
     * dimension field, including calculated ones, whose slots stay null here.
     */
    public Object[] extractDims(Table t, Object[] line) {
        Object[] dims = new Object[t.getDimCount()];
        Field[] fields = t.getFieldArray();
        int pdim = 0;
        for (int n = 0; n < line.length; n++) {
            Field f = fields[n];
            if (f.isDim) {
                // A calculated dimension is skipped only when calculation is on and the dim does
                // not come from the add-index source; otherwise its raw cell is converted like any
                // other.
                if (f.calcSource != null && !noCalcFields && !isDimFromAnotherIndex(f)) {
                    pdim++;
                } else {
                    try {
                        Object o;
                        // Strings bypass the cache and extractValue: a null cell or the text
                        // backslash-N becomes the string "NULL".
                        if (f.getType() == Field.Type.STRING) {
                            o = line[n] != null ? filterString(line[n].toString()) : "NULL";
                        } else {
                            // With the map-backed cache, once a field has a stored value it is
                            // returned for every later row without looking at line[n].
                            o = cache.get(f);
                            if (o == null) {
                                o = extractValue(f, line[n], true);
                            }
                        }
                        dims[pdim] = o;
                        pdim++;
                    } catch (Exception e) {
                        throw new LoadColumnException(t.getName(), f.getName(), e);
                    }
                }
            }
        }
        return dims;
    }

    public Object[] extractValues(Table t, Object[] line) {
        return extractValues(t, line, false);
    }

    /**
     * Returns values indexed by value position, prefilled with NULL_VALUE so calculated value
     * fields and skipped join keys keep the null marker. When updateTimestamp is true, a converted
     * timestamp that differs from the raw cell is written back into the caller's line as text.
     */
    public Object[] extractValues(Table t, Object[] line, boolean updateTimestamp) {
        int nbValues = t.getValueCount();
        if (nbValues == 0) return EMPTY_ARRAY;
        Object[] values = new Object[nbValues];
        Arrays.fill(values, Constants.NULL_VALUE);
        Field[] fields = t.getFieldArray();
        // A row shorter or longer than the field array means join-key fields are absent from it.
        // Example: fields [d, k, v] with k a join key and line [x, y]: n=0 hits dim d; at n=1 k is
        // skipped (fieldIndex 2, pval 1), so y is converted into values[1].
        boolean computeExternal = fields.length != line.length;
        int fieldIndex = 0;
        int n = 0;
        int pval = 0;

        while (n < line.length) {
            Field f = fields[fieldIndex];
            // Each skipped join key still takes a value slot, keeping later value positions
            // aligned with the table's value order.
            while (f.isJoinKey() && computeExternal) {
                fieldIndex++;
                pval++;
                f = fields[fieldIndex];
            }

            if (!f.isDim) {
                // Unlike extractDims, calculated value fields are always skipped here, whatever
                // noCalcFields says.
                if (f.calcSource != null) {
                    pval++;
                } else {
                    try {
                        Object o;
                        if (f.getType() == Field.Type.STRING) {
                            o = line[n] != null ? filterString(line[n].toString()) : "NULL";
                        } else {
                            o = cache.get(f);
                            if (o == null) {
                                o = extractValue(f, line[n], false);
                                // Only runs on a cache miss, so with the map-backed cache the row
                                // is rewritten at most once per field.
                                if (updateTimestamp && f.getType() == Field.Type.TIMESTAMP && o != null && !o.equals(line[n])) {
                                    line[n] = o.toString();
                                }
                            }
                        }
                        values[pval++] = o;
                    } catch (Exception e) {
                        throw new LoadColumnException(t.getName(), f.getName(), e);
                    }
                }
            }
            n++;
            fieldIndex++;
        }

        return values;
    }

    /**
     * Wraps the same dims and values arrays in a Line, so each result written here is visible to
     * later evaluations; dims are done first, so value formulas can read calculated dims.
     */
    public void updateDimAndValuesFromCalcFields(Table t, Object[] dims, Object[] values) {
        if (!t.hasCalcfield() || noCalcFields) return;
        Line line = new Line();
        line.insertKeys = dims;
        line.insertValues = values;
        // Dims that come from the add-index source keep the value extractDims read from the row.
        for (Field fi : t.getDimFieldArray()) {
            if (fi.calcTree != null && !isDimFromAnotherIndex(fi)) {
                Object o = cache.get(fi);
                if (o == null) {
                    o = fi.evalObject(line);
                    cache.set(fi, o);
                }
                dims[fi.getDimIdentifier()] = o;
            }
        }
        // Results go to values[columnId], so columnId must be the field's position in the array
        // built by extractValues.
        for (Field fi : t.getValueFieldArray()) {
            if (fi.calcTree != null) {
                Object o = cache.get(fi);
                if (o == null) {
                    o = fi.evalObject(line);
                    cache.set(fi, o);
                }
                values[fi.columnId] = o;
            }
        }
    }

    /**
     * Writes each calculated field's result into row at that field's position in t.fields;
     * positions of other fields are left untouched, and row must be at least as long as t.fields.
     */
    public void computeCalc(Table t, Object[] dims, Object[] values, Object[] row) {
        if (!t.hasCalcfield() || noCalcFields) return;
        Line line = new Line();
        line.insertKeys = dims;
        line.insertValues = values;
        int idx = 0;
        for (Field fi : t.fields) {
            if (fi.calcTree != null) {
                Object o = cache.get(fi);
                if (o == null) {
                    o = fi.evalObject(line);
                    cache.set(fi, o);
                }
                row[idx] = o;
            }
            idx++;
        }
    }

    /**
     * Maps the two-character text backslash-N to "NULL"; every other string, empty included, is
     * kept.
     */
    private static String filterString(String val) {
        if ("\\N".equals(val)) return "NULL";
        return val;
    }

    /**
     * Null-like input returns NULL_VALUE at once and is not cached. A NumberFormatException under
     * noCheck also returns NULL_VALUE without caching; any other exception, and this one when
     * noCheck is false, reaches the caller.
     */
    public Object extractValue(Field f, Object value, boolean isDim) {
        if (Constants.isNullValue(value)) return Constants.NULL_VALUE;
        Object o;
        try {
            // The store path widens all integer types to Long and booleans to 0L/1L, so dims and
            // store values keep one numeric type per family.
            o = fromStore || isDim ? convertStoreValue(f, value) : convertValue(f, value);
        } catch (NumberFormatException exc) {
            if (noCheck) return Constants.NULL_VALUE;
            throw exc;
        }
        // The map-backed cache is a ConcurrentHashMap, which rejects null, so a converter
        // returning null throws NullPointerException here.
        cache.set(f, o);
        return o;
    }

    /**
     * Keeps each integer type's own width, and booleans become Integer 0 or 1; types not listed
     * map to NULL_VALUE.
     */
    private Object convertValue(Field f, Object value) {
        if (Constants.isNullValue(value)) return Constants.NULL_VALUE;
        switch (f.type) {
            case TINYINT:
                return convertTinyInt(value);
            case BOOLEAN:
                return convertBoolean(value, 0, 1);
            case SMALLINT:
                return convertSmallInt(value);
            case INT:
                return convertInt(value);
            case BIGINT:
                return convertBigInt(value);
            // FLOAT fields are converted with convertDouble, so they come out as Double.
            case FLOAT:
                return convertDouble(value);
            case DOUBLE:
                return convertDouble(value);
            case STRING:
                return filterString(value.toString());
            case TIMESTAMP:
                return convertTimestamp(f, value);
            case DATE:
                return convertDate(f, value);
            default:
                return Constants.NULL_VALUE;
        }
    }

    /**
     * TINYINT through BIGINT all become Long, so a tinyint cell 7 yields 7L here but a Byte 7 in
     * convertValue.
     */
    private Object convertStoreValue(Field f, Object value) {
        if (Constants.isNullValue(value)) return Constants.NULL_VALUE;
        switch (f.type) {
            case TINYINT:
            case SMALLINT:
            case INT:
            case BIGINT:
                return convertBigInt(value);
            case BOOLEAN:
                return convertBoolean(value, 0L, 1L);
            case FLOAT:
            case DOUBLE:
                return convertDouble(value);
            case STRING:
                return filterString(value.toString());
            case TIMESTAMP:
                return convertStoreValueTimestamp(f, value);
            case DATE:
                return convertStoreValueDate(f, value);
            default:
                return Constants.NULL_VALUE;
        }
    }

    /**
     * For a field whose dictionary type is BYTE or BYTE_CD the timestamp is returned as
     * DATETIME_FMT text, with a null instant as the string "NULL"; otherwise the Instant itself.
     */
    private Object convertStoreValueTimestamp(Field field, Object value) {
        Instant instant = convertTimestamp(field, value);
        if (isTemporalStoredInLegacyDictionary(field)) {
            if (Constants.isNullValue(instant)) return "NULL";
            return TimestampParser.DATETIME_FMT.format(instant);
        }
        return instant;
    }

    private Object convertStoreValueDate(Field field, Object value) {
        Instant instant = convertDate(field, value);
        if (isTemporalStoredInLegacyDictionary(field)) {
            if (Constants.isNullValue(instant)) return "NULL";
            return TimestampParser.DATE_FMT.format(instant);
        }
        return instant;
    }

    /**
     * Looks up the dictionary by field name in the field's VTable; a field without a dictionary
     * counts as false.
     */
    private static boolean isTemporalStoredInLegacyDictionary(Field field) {
        VTable vTable = field.getVTable();
        Dictionary dictionary = vTable.getDico(field.getName());
        if (null != dictionary) {
            Dictionary.Type dictionaryType = dictionary.getType();
            return Dictionary.Type.BYTE == dictionaryType || Dictionary.Type.BYTE_CD == dictionaryType;
        }
        return false;
    }

    /**
     * Order matters: Instant, LocalDateTime and LocalDate are handled before Number, and only
     * other types reach the pluggable converter. Only the LocalDate branch truncates to the
     * field's timestamp precision.
     */
    private Instant convertTimestamp(Field field, Object value) {
        if (value instanceof Instant) return (Instant) value;
        if (value instanceof LocalDateTime) {
            return ((LocalDateTime) value).atZone(Constants.DEFAULT_ZONE).toInstant();
        }
        if (value instanceof LocalDate) {
            Instant t = ((LocalDate) value).atStartOfDay(Constants.DEFAULT_ZONE).toInstant();
            if (field.getType() == Field.Type.TIMESTAMP) {
                return TimestampParser.truncatedTo(t, field.getTimestampPrecision());
            }
            return t;
        }
        // Numbers are epoch milliseconds: 86400000 becomes 1970-01-02T00:00:00Z, and a Double is
        // truncated by longValue first.
        if (value instanceof Number) {
            long v = ((Number) value).longValue();
            return Instant.ofEpochMilli(v);
        }
        return timestampConverter.convertTimestamp(field, value);
    }

    /**
     * Has no LocalDateTime branch, so such a value goes to dateConverter.
     */
    private Instant convertDate(Field field, Object value) {
        if (value instanceof Instant) return (Instant) value;
        if (value instanceof LocalDate) {
            return ((LocalDate) value).atStartOfDay(Constants.DEFAULT_ZONE).toInstant();
        }
        if (value instanceof Number) {
            long v = ((Number) value).longValue();
            return Instant.ofEpochMilli(v);
        }
        return dateConverter.convertDate(field, value);
    }

    /**
     * Numbers are narrowed without a range check (300 becomes 44), but text is parsed strictly, so
     * "300" throws NumberFormatException; empty text gives NULL_VALUE.
     */
    private static Object convertTinyInt(Object value) {
        if (value instanceof Byte) return value;
        if (value instanceof Number) return ((Number) value).byteValue();
        String s = value.toString();
        if (s.isEmpty()) return Constants.NULL_VALUE;
        return Byte.parseByte(s);
    }

    /**
     * zero and one are passed in so the plain path gets Integer 0/1 and the store path Long 0/1.
     */
    private static Object convertBoolean(Object value, Number zero, Number one) {
        if (value instanceof Boolean) {
            return ((Boolean) value) ? one : zero;
        }
        if (value instanceof Number) {
            // Uses byteValue, so 256 narrows to 0 and gives zero while 2 gives one; text other
            // than true or false must parse as a byte, so "yes" throws NumberFormatException.
            return ((Number) value).byteValue() != 0 ? one : zero;
        }
        String s = value.toString();
        if (s.isEmpty()) return Constants.NULL_VALUE;
        if (s.equalsIgnoreCase("true")) return one;
        if (s.equalsIgnoreCase("false")) return zero;
        return Byte.parseByte(s) != 0 ? one : zero;
    }

    private static Object convertSmallInt(Object value) {
        if (value instanceof Short) return value;
        if (value instanceof Number) return ((Number) value).shortValue();
        String s = value.toString();
        if (s.isEmpty()) return Constants.NULL_VALUE;
        return Short.parseShort(s);
    }

    private static Object convertInt(Object value) {
        if (value instanceof Integer) return value;
        if (value instanceof Number) return ((Number) value).intValue();
        String s = value.toString();
        if (s.isEmpty()) return Constants.NULL_VALUE;
        return Integer.parseInt(s);
    }

    /**
     * Non-Long numbers go through longValue, so 3.9 becomes 3; only empty text gives NULL_VALUE,
     * and blank or decimal text throws.
     */
    private static Object convertBigInt(Object value) {
        if (value instanceof Long) return value;
        if (value instanceof Number) return ((Number) value).longValue();
        String s = value.toString();
        if (s.isEmpty()) return Constants.NULL_VALUE;
        return Long.parseLong(s);
    }

    private Object convertFloat(Object value) {
        if (value instanceof Float) return value;
        if (value instanceof Number) return ((Number) value).floatValue();
        String s = value.toString();
        if (s.isEmpty()) return Constants.NULL_VALUE;
        return floatingDecimalParser.parseFloat(s);
    }

    private Object convertDouble(Object value) {
        if (value instanceof Double) return value;
        if (value instanceof Number) return ((Number) value).doubleValue();
        String s = value.toString();
        if (s.isEmpty()) return Constants.NULL_VALUE;
        return floatingDecimalParser.parseDouble(s);
    }

    /**
     * Looks up by obj.getClass(), so a null element throws NullPointerException; unmapped classes
     * are written with the string tag.
     */
    public static void writeOne(DataOutput dataOutput, Object obj) throws IOException {
        ObjectWriter ow = WRITERS.get(obj.getClass());
        if (ow != null) {
            ow.write(dataOutput, obj);
        } else {
            write(dataOutput, obj.toString());
        }
    }

    /**
     * A null array and an empty one both write a count of 0, so either reads back as EMPTY_ARRAY.
     */
    public static void write(DataOutput dataOutput, Object[] values) throws IOException {
        if (values == null || 0 == values.length) {
            dataOutput.writeInt(0);
            return;
        }
        dataOutput.writeInt(values.length);
        for (Object s : values) {
            writeOne(dataOutput, s);
        }
    }

    /**
     * Any tag without a registered reader is read as a length-prefixed string, which matches
     * writeOne's fallback that writes unmapped types under the string tag.
     */
    public static Object readOne(DataInputStream in) throws IOException {
        byte t = in.readByte();

        ObjectReader ow = READERS.get(t);
        if (ow != null) {
            return ow.read(in);
        }
        return readString(in);
    }

    /**
     * Expects the count written by write followed by exactly that many tagged elements.
     */
    public static Object[] read(DataInputStream in) throws IOException {
        int arraySize = in.readInt();
        if (0 == arraySize) return EMPTY_ARRAY;
        Object[] tab = new Object[arraySize];
        for (int n = 0; n < tab.length; n++) {
            tab[n] = readOne(in);
        }
        return tab;
    }

    /**
     * Null or empty input is returned as is, not copied; otherwise each element goes through the
     * single-object form.
     */
    public static Object[] simulateWriteAndRead(Object[] objects) {
        if (null == objects || 0 == objects.length) {
            return objects;
        }
        Object[] result = new Object[objects.length];
        for (int i = 0; objects.length > i; i++) {
            result[i] = simulateWriteAndRead(objects[i]);
        }
        return result;
    }

    /**
     * Returns null, the null marker, numbers and Instants unchanged and turns anything else into
     * its toString text, much as writeOne turns unmapped types into strings, without touching a
     * stream.
     */
    public static Object simulateWriteAndRead(Object object) {
        if (null == object ||
                Constants.NULL_VALUE == object ||
                object instanceof Byte ||
                object instanceof Short ||
                object instanceof Integer ||
                object instanceof Long ||
                object instanceof Float ||
                object instanceof Double ||
                object instanceof Instant) {
            return object;
        }
        return object.toString();
    }

    /**
     * Keyed by Field only, never by input value, so a stored entry answers for every later row of
     * that field.
     */
    private interface ValueConverterCache {
        Object get(Field field);

        void set(Field field, Object value);
    }

    /**
     * get always returns null, so every lookup misses and every set is discarded.
     */
    private enum VoidValueConverterCache implements ValueConverterCache {
        INSTANCE;

        @Override
        public Object get(Field field) {
            return null;
        }

        @Override
        public void set(Field field, Object value) {
        }
    }

    /**
     * Keeps dimension and value fields in separate maps chosen by isDimension; both are
     * concurrent, so one instance can serve several threads.
     */
    private static class ConcurrentHashMapValueConverterCache implements ValueConverterCache {
        private final Map<Field, Object> dimFieldValues = new ConcurrentHashMap<>();
        private final Map<Field, Object> valueFieldValues = new ConcurrentHashMap<>();

        @Override
        public Object get(Field field) {
            return field.isDimension() ? dimFieldValues.get(field) : valueFieldValues.get(field);
        }

        @Override
        public void set(Field field, Object value) {
            Map<Field, Object> cache = field.isDimension() ? dimFieldValues : valueFieldValues;
            cache.put(field, value);
        }
    }

    /**
     * Both methods signal bad text with NumberFormatException, which extractValue handles under
     * noCheck.
     */
    public interface FloatingDecimalParser {
        float parseFloat(String str) throws NumberFormatException;

        double parseDouble(String str) throws NumberFormatException;
    }

    /**
     * Receives only values not already handled as Instant, LocalDateTime, LocalDate or Number by
     * convertTimestamp.
     */
    @FunctionalInterface
    public interface TimestampConverter {
        Instant convertTimestamp(Field field, Object value);
    }

    @FunctionalInterface
    public interface DateConverter {
        Instant convertDate(Field field, Object value);
    }

    /**
     * Each writer emits its own tag before the payload, matching the ObjectReader registered for
     * that tag.
     */
    @FunctionalInterface
    interface ObjectWriter {
        void write(DataOutput dataOutput, Object obj) throws IOException;
    }

    @FunctionalInterface
    interface ObjectReader {
        Object read(DataInputStream in) throws IOException;
    }
}
