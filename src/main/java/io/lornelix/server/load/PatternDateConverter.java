/*
 * Parses date strings with a configured formatter and returns midnight of that date in
 * Constants.DEFAULT_ZONE. Null or empty input gives Constants.NULL_INSTANT.
 */
package io.lornelix.server.load;

import io.lornelix.Field;
import io.lornelix.ValueConverter;
import io.lornelix.collection.Constants;

import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

class PatternDateConverter implements ValueConverter.DateConverter {
    private final DateTimeFormatter dateTimeFormatter;

    public PatternDateConverter(DateTimeFormatter dateTimeFormatter) {
        this.dateTimeFormatter = dateTimeFormatter;
    }

    @Override
    public Instant convertDate(Field field, Object value) {
        // Null and empty text map to the NULL_INSTANT sentinel instead of throwing.
        if (null == value) {
            return Constants.NULL_INSTANT;
        }
        String string = value.toString();
        if (string.isEmpty()) {
            return Constants.NULL_INSTANT;
        }
        // Only the date part of the parse is kept. Text that does not match the pattern throws
        // DateTimeParseException to the caller.
        return LocalDate.parse(string, dateTimeFormatter)
                .atStartOfDay(Constants.DEFAULT_ZONE)
                .toInstant();
    }
}
