/*
 * Streams rows from an ORC file and passes them to sendInsertRow. Rows are skipped by seeking, and
 * loading stops on interruption, on the row limit or on an I/O failure. extractValueFromNativeType
 * turns Hadoop Writable values into plain Java values by field type. Timestamps and dates are
 * re-expressed in Constants.DEFAULT_ZONE and truncated to the field's precision or to the day.
 */
package io.lornelix.server.load;

import io.lornelix.Field;
import io.lornelix.VTable;
import io.lornelix.collection.Constants;
import io.lornelix.file.OrcReader;
import io.lornelix.joins.PreJoinSession;
import io.lornelix.server.Client;
import io.lornelix.util.TimestampParser;

import java.io.IOException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

import org.apache.hadoop.hive.serde2.io.DateWritable;
import org.apache.hadoop.hive.serde2.io.TimestampWritable;
import org.apache.hadoop.io.BooleanWritable;
import org.apache.hadoop.io.ByteWritable;
import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.FloatWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.ShortWritable;
import org.apache.hadoop.io.VIntWritable;
import org.apache.hadoop.io.VLongWritable;

class OrcFileDataLoader extends AbstractFileDataLoader {

    OrcFileDataLoader(LoadContext context, int masterNodeId, VTable vTable, int uniqueId, long limit, String user, String tableName) {
        super(context, masterNodeId, vTable, uniqueId, limit, user, tableName);
    }

    @Override
    protected boolean processExecuteLoad(PreJoinSession preJoinSession) throws IOException {
        boolean isInterrupted = false;
        long skip = context.getParams().getSkip();

        final LinePattern linePattern = buildLinePattern();

        try (OrcReader reader = OrcReader.open(context.getPath())) {
            Client.LineInsertContext ctx = new Client.LineInsertContext(context.getParams().isNoCheck(), this::doError);

            // Skip rows are passed over by seeking the reader once, so they are never built or
            // sent.
            if (0 < skip) {
                reader.seekToRow(skip);
            }

            while (reader.hasNext()) {
                if (cannotSendInsert()) {
                    isInterrupted = true;
                    break;
                }

                if (limitReached()) {
                    break;
                }

                // An IOException stops the load and marks it interrupted. Any other throwable is
                // reported, and loading continues with the next row.
                try {
                    Object[] line = buildLine(linePattern, reader::get, reader.getLineSize());
                    sendInsertRow(preJoinSession, line, ctx);
                } catch (IOException e) {
                    isInterrupted = true;
                    doError(e);
                    break;
                } catch (Throwable e) {
                    doError(e);  // TODO Replace Throwable by a more relevant exception
                }
            }
        }
        return isInterrupted;
    }

    @Override
    Object extractValueFromNativeType(Field field, Object value) {
        // Both a Java null and a NullWritable give null.
        if (null == value || (value instanceof NullWritable)) {
            return null;
        }
        // All numeric field types share extractNumber; types without a case below become their
        // toString text.
        switch (field.getType()) {
            case TINYINT:
            case SMALLINT:
            case INT:
            case BIGINT:
            case FLOAT:
            case DOUBLE:
                return extractNumber(value);
            case BOOLEAN:
                return extractBoolean(value);
            case TIMESTAMP:
                return extractTimestamp(field, value);
            case DATE:
                return extractDate(value);
            default:
                return value.toString();
        }
    }

    /**
     * Unwraps to the boxed type of the Writable itself, not the field's type: an IntWritable read
     * for a BIGINT field gives an Integer. An unrecognised object is returned unchanged.
     */
    private static Object extractNumber(Object value) {
        if (value instanceof ByteWritable) {
            return ((ByteWritable) value).get();
        }
        if (value instanceof ShortWritable) {
            return ((ShortWritable) value).get();
        }
        if (value instanceof IntWritable) {
            return ((IntWritable) value).get();
        }
        if (value instanceof VIntWritable) {
            return ((VIntWritable) value).get();
        }
        if (value instanceof LongWritable) {
            return ((LongWritable) value).get();
        }
        if (value instanceof VLongWritable) {
            return ((VLongWritable) value).get();
        }
        if (value instanceof FloatWritable) {
            return ((FloatWritable) value).get();
        }
        if (value instanceof DoubleWritable) {
            return ((DoubleWritable) value).get();
        }
        return value;
    }

    private static Object extractBoolean(Object value) {
        if (value instanceof BooleanWritable) {
            return ((BooleanWritable) value).get();
        }
        // Non-boolean Writables in a BOOLEAN column are unwrapped as numbers.
        return extractNumber(value);
    }

    private static Object extractTimestamp(Field field, Object value) {
        if (value instanceof TimestampWritable) {
            Timestamp timestamp = ((TimestampWritable) value).getTimestamp();
            // atZoneSimilarLocal keeps the wall-clock time. A value read as 10:00 in the system
            // zone becomes 10:00 in DEFAULT_ZONE, and that instant is then truncated to the
            // field's timestamp precision.
            Instant instant = OffsetDateTime.ofInstant(timestamp.toInstant(), ZoneId.systemDefault()).atZoneSimilarLocal(Constants.DEFAULT_ZONE).toInstant();
            return TimestampParser.truncatedTo(instant, field.getTimestampPrecision());
        }
        if (value instanceof DateWritable) {
            // A date holds days since the epoch; it becomes midnight of that day in DEFAULT_ZONE,
            // truncated to the field's precision. Day 1 is midnight of the day after the epoch.
            int days = ((DateWritable) value).getDays();
            ZonedDateTime zonedDateTime = LocalDate.ofEpochDay(days).atStartOfDay(Constants.DEFAULT_ZONE);
            return TimestampParser.truncatedTo(zonedDateTime, field.getTimestampPrecision()).toInstant();
        }
        return value;
    }

    private static Object extractDate(Object value) {
        if (value instanceof TimestampWritable) {
            Timestamp timestamp = ((TimestampWritable) value).getTimestamp();
            // Same wall-clock re-zoning as for timestamps, then cut to the start of the day in
            // DEFAULT_ZONE.
            return OffsetDateTime.ofInstant(timestamp.toInstant(), ZoneId.systemDefault()).atZoneSimilarLocal(Constants.DEFAULT_ZONE).truncatedTo(ChronoUnit.DAYS).toInstant();
        }
        if (value instanceof DateWritable) {
            int days = ((DateWritable) value).getDays();
            return LocalDate.ofEpochDay(days).atStartOfDay(Constants.DEFAULT_ZONE).toInstant();
        }
        return value;
    }

}
