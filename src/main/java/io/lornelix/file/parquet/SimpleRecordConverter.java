/*
 * Turns Parquet records into flat Object arrays whose slots follow the positions of the given
 * Field columns. Parquet calls start() to allocate a fresh array and getConverter(n) for each
 * schema field, and each primitive converter writes its value at its column's index. Once a record
 * is read, getRecord() returns that array. Schema fields with no matching column, and every leaf
 * inside a nested group, get converters that drop their values. The date formats and calendar are
 * per instance and shared by all inner converters without synchronization.
 */
package io.lornelix.file.parquet;

import io.lornelix.DelegateTableStructureHelper;
import io.lornelix.Field;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import parquet.io.api.Binary;
import parquet.io.api.Converter;
import parquet.io.api.GroupConverter;
import parquet.io.api.PrimitiveConverter;
import parquet.schema.DecimalMetadata;
import parquet.schema.PrimitiveType;
import parquet.schema.Type;

public class SimpleRecordConverter extends GroupConverter {
    private static final int TIMESTAMP_AS_INT96_LENGTH = 12;
    private static final int TIMESTAMP_AS_DATE_LENGTH = "yyyy-MM-dd".length();
    private static final int TIMESTAMP_AS_DATETIME_LENGTH = "yyyy-MM-dd HH:mm:ss".length();
    private static final String NULL_DATE = "9999-12-31";
    /**
     * Stateless, so one shared instance can fill every unmatched slot.
     */
    private static NullPrimitiveConverter NOOP = new NullPrimitiveConverter();

    /**
     * Row being filled; start() replaces it, so arrays already returned by getRecord() are not
     * overwritten.
     */
    private Object[] record;
    private final Converter[] converters;

    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd");
    private Calendar cal = Calendar.getInstance();

    SimpleRecordConverter(List<Type> types, Field[] columns) {
        converters = buildConverter(types, columns);
        int n = 0;
        for (Type t : types) {
            // Schema field n is matched to a column by name, and its value lands at that column's
            // index, not at n.
            int idx = getField(t.getName(), columns);
            if (idx < 0) {
                converters[n] = NOOP;
            } else {
                converters[n] = t.isPrimitive() ?
                        new SimplePrimitiveConverter(columns[idx], idx, t)
                        : new SimpleRecordConverter(t.asGroupType().getFields());
            }
            n++;
        }
    }

    /**
     * One converter per column in column order, with no schema type, so precision and scale stay
     * -1 and decimal binaries take the long-based path in binaryToDecimal.
     */
    SimpleRecordConverter(Field[] columns) {
        converters = new Converter[columns.length];
        for (int n = 0; n < converters.length; n++) {
            converters[n] = new SimplePrimitiveConverter(columns[n], n, null);
        }
    }

    private Converter[] buildConverter(List<Type> types, Field[] columns) {
        // Sized by the larger count so every schema index has a converter and every column index
        // fits in the record; 3 schema fields and 5 columns give 5 slots.
        int converterSize = Math.max(types.size(), columns.length);
        Converter[] result = new Converter[converterSize];
        for (int i = 0; i < result.length; i ++) {
            result[i] = NOOP;
        }
        return result;
    }

    private SimpleRecordConverter(List<Type> types) {
        converters = new Converter[types.size()];
        int n = 0;
        for (Type t : types) {
            converters[n] = t.isPrimitive() ?
                    new NullPrimitiveConverter() : new SimpleRecordConverter(t.asGroupType().getFields());
            n++;
        }
    }

    private int getField(String name, Field[] columns) {
        int idx = 0;
        // The raw name is compared untrimmed, and the trimmed, filtered form is tried as well.
        // Both checks ignore case, and the first matching column wins.
        String formattedName = DelegateTableStructureHelper.filterColumnName(name.trim());
        for (Field f : columns) {
            if (name.equalsIgnoreCase(f.getName()) || formattedName.equalsIgnoreCase(f.getName()))
                return idx;

            idx++;
        }
        return -1;
    }

    Object[] getRecord() {
        return record;
    }

    public void start() {
        // Slots whose fields never deliver a value stay null.
        record = new Object[converters.length];
    }

    public void end() {
    }

    public Converter getConverter(int n) {
        // Indexes past the array fall back to the discarding converter instead of throwing.
        return n < converters.length ? converters[n] : NOOP;
    }

    class SimplePrimitiveConverter extends PrimitiveConverter {
        private final Field field;
        private final int icol;
        private final int precision;
        private final int scale;

        SimplePrimitiveConverter(Field field, int n, Type t) {
            this.icol = n;
            this.field = field;

            // Precision and scale come from the decimal metadata and are -1 when it is absent or
            // the type is not primitive.
            if (t instanceof PrimitiveType) {
                DecimalMetadata md = ((PrimitiveType) t).getDecimalMetadata();
                this.precision = md != null ? md.getPrecision() : -1;
                this.scale = md != null ? md.getScale() : -1;
            } else {
                this.precision = -1;
                this.scale = -1;
            }
        }

        public void addInt(int value) {
            if (field.type == Field.Type.DATE) {
                // The value counts days from 1970-01-01, so 1 gives 1970-01-02.
                cal.clear();
                cal.set(1970, Calendar.JANUARY, 1);
                cal.add(Calendar.DAY_OF_MONTH, value);
                record[icol] = formatDate.format(cal.getTime());
            } else {
                record[icol] = value;
            }
        }

        public void addFloat(float value) {
            record[icol] = value;
        }

        public void addLong(long value) {
            record[icol] = value;
        }

        public void addDouble(double value) {
            record[icol] = value;
        }

        public void addBoolean(boolean value) {
            // Booleans are stored as the Integer 1 or 0.
            record[icol] = value ? 1 : 0;
        }

        public void addBinary(Binary value) {
            if (field.type == Field.Type.DOUBLE) {
                record[icol] = binaryToDecimal(value, precision, scale);
            } else if (field.type == Field.Type.TIMESTAMP) {
                record[icol] = parseTimestamp(value);
            } else {
                // For other fields with a scale set, the bytes are read as a big-endian two's
                // complement integer; bytes 0x04 0xD2 with scale 2 give 12.34.
                if(field.scale!=-1) {
                    record[icol] = new BigDecimal(new BigInteger(value.getBytes()), field.scale);
                } else {
                    record[icol] = value.toStringUsingUTF8();
                }
            }
        }
    }

    private Object parseTimestamp(Binary value) {
        int length = value.length();
        // Twelve bytes are read as INT96; 10 or 19 bytes are taken as date or datetime text, and
        // text starting with 9999-12-31 becomes null. Any other length also gives null.
        if (length == TIMESTAMP_AS_INT96_LENGTH) {
            return parseTimestampAsInt96(value.getBytes());
        } else if (length == TIMESTAMP_AS_DATE_LENGTH || length == TIMESTAMP_AS_DATETIME_LENGTH) {
            String text = value.toStringUsingUTF8();
            return text.startsWith(NULL_DATE) ? null : text;
        } else {
            return null;
        }
    }

    private Object parseTimestampAsInt96(byte[] buf) {
        // julian day in bytes 8 - 11, byte 8 is the low order byte
        int julianDay = (buf[11] & 0xFF) << 24 | (buf[10] & 0xFF) << 16 | (buf[9] & 0xFF) << 8 | (buf[8] & 0xFF);

        // Integer arithmetic maps the Julian day number to a Gregorian date. For 2440588: iA is
        // 2442002, iB0 is 9768011, iB1 is 306, iC0 is 1532, giving day 1, month 1 and year 1970.
        int iA = julianDay + 1401;
        int iB = (4 * julianDay + 274277) / 146097;
        iA = iA + 3 * iB / 4 - 38;

        int iB0 = 4 * iA + 3;
        int iB1 = (iB0 % 1461) / 4;
        int iC0 = 5 * iB1 + 2;
        int iD0 = (iC0 % 153) / 5 + 1;
        int iM0 = ((iC0 / 153) + 2) % 12 + 1;
        int iY0 = iB0/1461 - 4716 + (14 - iM0) / 12;

        // nanos since midnight in bytes 0 - 7 as INT64, byte 0 is the low order byte
        long nanos =
                (buf[7] & 0xFFL) << 56 | (buf[6] & 0xFFL) << 48 | (buf[5] & 0xFFL) << 40 | (buf[4] & 0xFFL) << 32 |
                        (buf[3] & 0xFFL) << 24 | (buf[2] & 0xFFL) << 16 | (buf[1] & 0xFFL) << 8 | (buf[0] & 0xFFL);

        // Only whole seconds are kept: 3,600,500,000,000 nanos becomes 3600 seconds, so 01:00:00,
        // with the fraction dropped. The calendar and format both use the default time zone.
        cal.clear();
        cal.set(iY0, iM0 - 1, iD0);
        cal.add(Calendar.SECOND, (int) (nanos / 1000000000));
        return format.format(cal.getTime());
    }

    public static BigDecimal binaryToDecimal(Binary value, int precision, int scale) {
        // Up to 18 digits fit a long, so the bytes are folded in big-endian order, one byte per
        // shift of 8.
        if (precision <= 18) {
            ByteBuffer buffer = value.toByteBuffer();
            byte[] bytes = buffer.array();
            int start = buffer.arrayOffset() + buffer.position();
            int end = buffer.arrayOffset() + buffer.limit();
            long unscaled = 0L;

            for(int i = start; i < end; ++i) {
                unscaled = unscaled << 8 | (long)(bytes[i] & 255);
            }

            // sign-extend the big-endian unscaled value
            int bits = 8 * (end - start);
            // Moving the top byte's sign bit to bit 63 and shifting back restores the sign: the
            // single byte 0xFF folds to 255 and becomes -1.
            long unscaledNew = unscaled << 64 - bits >> 64 - bits;

            // Magnitudes of 10^18 or more come back with scale 0; smaller values take the given
            // scale, and a negative scale is treated as 0.
            if (unscaledNew <= -Math.pow(10.0D, 18.0D) || unscaledNew >= Math.pow(10.0D, 18.0D)) {
                return new BigDecimal(unscaledNew);
            } else {
                // Scaling is exact, so 1234 with scale 2 becomes 12.34.
                return BigDecimal.valueOf(unscaledNew, Math.max(scale, 0));
            }
        } else {
            // Wider values are read as a two's complement BigInteger and given the scale
            // unchanged.
            return new BigDecimal(new BigInteger(value.getBytes()), scale);
        }
    }
    
    /**
     * Accepts every primitive value and drops it, so unmatched and nested fields leave no trace in
     * the record.
     */
    private static class NullPrimitiveConverter extends PrimitiveConverter {
        public void addInt(int value) {
        }

        public void addFloat(float value) {
        }

        public void addLong(long value) {
        }

        public void addDouble(double value) {

        }

        public void addBoolean(boolean value) {

        }

        public void addBinary(Binary value) {
        }
    }
}
