/*
 * Converts a raw value to an Instant by parsing its string form with the configured
 * DateTimeFormatter, then truncating to the field's timestamp precision. Null or empty input
 * returns the shared null-instant constant without parsing.
 */
package io.lornelix.server.load;

import io.lornelix.Field;
import io.lornelix.ValueConverter;
import io.lornelix.collection.Constants;
import io.lornelix.util.TimestampParser;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

class PatternTimestampConverter implements ValueConverter.TimestampConverter {

    private final DateTimeFormatter dateTimeFormatter;

    PatternTimestampConverter(DateTimeFormatter dateTimeFormatter) {
        this.dateTimeFormatter = dateTimeFormatter;
    }

    @Override
    public Instant convertTimestamp(Field field, Object value) {
        if (null == value) {
            return Constants.NULL_INSTANT;
        }
        String string = value.toString();
        if (string.isEmpty()) {
            return Constants.NULL_INSTANT;
        }
        // Text that does not match the formatter throws a parse exception to the caller.
        ZonedDateTime zonedDateTime = ZonedDateTime.parse(string, dateTimeFormatter);
        return TimestampParser.truncatedTo(zonedDateTime, field.getTimestampPrecision()).toInstant();
    }
}
