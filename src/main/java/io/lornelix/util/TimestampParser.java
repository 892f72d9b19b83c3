package io.lornelix.util;

import io.lornelix.Field;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.conf.ConfOtherOptions;
import io.lornelix.tree.ValStr;

import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalAdjusters;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

public final class TimestampParser {
    public static final String TIME_PATTERN = "HH:mm:ss";
    public static final String DATE_PATTERN = "yyyy-MM-dd";
    public static final String DATETIME_PATTERN = DATE_PATTERN + " " + TIME_PATTERN;
    public static final int MILLI_DECIMAL = 3;
    public static final DateTimeFormatter DATETIME_WITH_MILLIS_FMT = DateTimeFormatter.ofPattern(DATETIME_PATTERN + "." + StringUtils.repeat("S", MILLI_DECIMAL));
    public static final int NANO_DECIMAL = 9;
    public static final DateTimeFormatter DATETIME_WITH_NANO_FMT = DateTimeFormatter.ofPattern(DATETIME_PATTERN + "." + StringUtils.repeat("S", NANO_DECIMAL));

    /**
     * The date fields are defaulted so a time-only string still resolves to a full ZonedDateTime
     * on 2021-01-01 in DEFAULT_ZONE.
     */
    public static final DateTimeFormatter TIME_FMT = new DateTimeFormatterBuilder().parseCaseInsensitive()
            .parseLenient()
            .appendPattern(TIME_PATTERN)
            .parseDefaulting(ChronoField.DAY_OF_MONTH, 1)   // Default to 1st if missing
            .parseDefaulting(ChronoField.MONTH_OF_YEAR, 1)  // Default to January
            .parseDefaulting(ChronoField.YEAR, 2021)
            .toFormatter(Constants.DEFAULT_LOCALE)
            .withZone(Constants.DEFAULT_ZONE);

    /**
     * Time fields default to midnight and the zone is fixed, so a bare date can be parsed into a
     * ZonedDateTime or Instant.
     */
    public static final DateTimeFormatter DATE_FMT = new DateTimeFormatterBuilder().parseCaseInsensitive()
            .parseLenient()
            .appendPattern(DATE_PATTERN)
            .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
            .parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0)
            .parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0)
            .toFormatter(Constants.DEFAULT_LOCALE)
            .withZone(Constants.DEFAULT_ZONE);

    public static final DateTimeFormatter DATETIME_FMT = new DateTimeFormatterBuilder().parseCaseInsensitive()
            .parseLenient()
            .appendPattern(DATETIME_PATTERN)
            .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
            .parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0)
            .parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0)
            .toFormatter(Constants.DEFAULT_LOCALE)
            .withZone(Constants.DEFAULT_ZONE);

    public enum Truncations {YEAR, QUARTER, MONTH, WEEK, DAY, HOUR, MINUTE, SECOND, MILLISECOND}

    private TimestampParser() { }

    public static String formatFromLong(long val, ChronoUnit unit, Field.TimeStampPrecision precision) {
        ZonedDateTime lt = fromLong(val, unit, Constants.DEFAULT_ZONE);
        if (lt == null)
            return "NULL";

        ZonedDateTime ltt = truncatedTo(lt, toUnit(precision));
        return DATETIME_FMT.format(ltt);
    }

    private static ZonedDateTime truncatedTo(ZonedDateTime zonedDateTime, ChronoUnit unit) {
        // ZonedDateTime.truncatedTo only supports units up to DAYS, so months and years are handled here.
        if (unit == ChronoUnit.MONTHS) {
            // Moving to the first day and then truncating to DAYS gives midnight on the first of
            // the month.
            return zonedDateTime.with(TemporalAdjusters.firstDayOfMonth()).truncatedTo(ChronoUnit.DAYS);
        } else if (unit == ChronoUnit.YEARS) {
            return zonedDateTime.with(TemporalAdjusters.firstDayOfYear()).truncatedTo(ChronoUnit.DAYS);
        } else {
            return zonedDateTime.truncatedTo(unit);
        }
    }

    public static ZonedDateTime truncatedTo(ZonedDateTime zonedDateTime, Field.TimeStampPrecision precision) {
        return truncatedTo(zonedDateTime, toUnit(precision));
    }

    /**
     * Day, month and year boundaries follow DEFAULT_ZONE, not UTC. A null-value instant maps to
     * NULL_INSTANT.
     */
    public static Instant truncatedTo(Instant instant, ChronoUnit unit) {
        if (Constants.isNullValue(instant)) return Constants.NULL_INSTANT;
        return truncatedTo(instant.atZone(Constants.DEFAULT_ZONE), unit).toInstant();
    }

    public static Instant truncatedTo(Instant instant, Field.TimeStampPrecision precision) {
        return truncatedTo(instant, toUnit(precision));
    }

    public static String format(String val, Field.TimeStampPrecision precision) {
        ZonedDateTime lt = turnToTimestamp(val, true);
        if (lt == null)
            return "NULL";

        ZonedDateTime ltt = truncatedTo(lt, toUnit(precision));
        return DATETIME_FMT.format(ltt);
    }

    public static Instant turnToInstant(String val) {
        ZonedDateTime lt = turnToTimestamp(val, true);
        if (lt == null)
            return Constants.NULL_INSTANT;
        return lt.toInstant();
    }
    public static Instant turnToInstant(String val, Field field) {
        if (field == null || field.getType() != Field.Type.TIMESTAMP) {
            return turnToInstant(val);
        }

        ZonedDateTime lt = turnToTimestamp(val, true);
        if (lt == null)
            return Constants.NULL_INSTANT;

        return truncatedTo(lt, toUnit(field.getTimestampPrecision())).toInstant();
    }

    /**
     * Any exception, such as an unknown truncation name or a null argument, yields null. The name
     * is case-insensitive, so "week" matches WEEK.
     */
    public static LocalDateTime truncToLocalDateTime(Instant t, String truncation) {
        try {
            // First, test if it's a valid configuration for truncations
            Truncations trunc = Truncations.valueOf(truncation.toUpperCase());
            LocalDateTime computedValue = truncDate(t.atZone(Constants.DEFAULT_ZONE).toLocalDateTime(), trunc);

            // This should never be null, but to avoid to return any NPE
            if (computedValue != null) {
                return computedValue;
            } else return null;
        } catch (Exception e) {
            // We have invalid value in our trunc query
            return null;
        }

    }

    /**
     * A null from truncToLocalDateTime, meaning a bad truncation name, yields NULL_INSTANT.
     */
    public static Instant truncToInstant(Instant t, String truncation) {
        LocalDateTime localDateTime = truncToLocalDateTime(t, truncation);
        return localDateTime != null ? localDateTime.toInstant(Constants.DEFAULT_ZONE_OFFSET) : Constants.NULL_INSTANT;
    }

    /**
     * The enum is parsed again here only to choose between date and datetime output. An invalid
     * name returns ValStr.NULL and an empty result returns NULL_STR.
     */
    public static Str trunc(Instant t, String truncation) {
        try {
            // First, test if it's a valid configuration for truncations
            Truncations trunc = Truncations.valueOf(truncation.toUpperCase());
            LocalDateTime computedValue = truncToLocalDateTime(t, truncation);

            // This should never be null, but to avoid to return any NPE
            if (computedValue != null && !Constants.isNullValue(computedValue)) {
                return new Str(TimestampParser.format(trunc, computedValue));
            } else return Constants.NULL_STR;
        } catch (Exception e) {
            // We have invalid value in our trunc query
            return ValStr.NULL;
        }

    }

    /**
     * Relies on the declaration order of Truncations: YEAR through DAY come before HOUR and print
     * as a date. Reordering the enum changes which values lose their time part.
     */
    private static String format(Truncations trunc, Temporal val) {
        // Every value from YEAR to DAY included is a date
        if (trunc.ordinal() <= Truncations.DAY.ordinal()) {
            return DATE_FMT.format(val);
        } else {
            return DATETIME_FMT.format(val);
        }
    }

    private static LocalDateTime truncDate(LocalDateTime dt, Truncations t) {
        switch (t) {
            case YEAR:
                return dt.with(TemporalAdjusters.firstDayOfYear()).truncatedTo(ChronoUnit.DAYS);
            case MONTH:
                return dt.with(TemporalAdjusters.firstDayOfMonth()).truncatedTo(ChronoUnit.DAYS);
            case QUARTER:
                // Sets the month to the first month of its quarter, then moves to the first day.
                // For example 2021-08-17 10:00 becomes 2021-07-01 00:00.
                return  dt.with(dt.getMonth().firstMonthOfQuarter())
                        .with(TemporalAdjusters.firstDayOfMonth())
                        .truncatedTo(ChronoUnit.DAYS);
            case WEEK:
                // Weeks start on Monday, and a Monday stays on the same day.
                return dt.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).truncatedTo(ChronoUnit.DAYS);
            case DAY:
                return dt.truncatedTo(ChronoUnit.DAYS);
            case HOUR:
                return dt.truncatedTo(ChronoUnit.HOURS);
            case MINUTE:
                return dt.truncatedTo(ChronoUnit.MINUTES);
            case SECOND:
                return dt.truncatedTo(ChronoUnit.SECONDS);
            case MILLISECOND:
                return dt.truncatedTo(ChronoUnit.MILLIS);
            default:
                return dt;
        }
    }

    /**
     * Returns a TimeStamp value as ZonedDateTime from a timestamp String.
     * Returns null in case the String could not be resolved as a valid TimeStamp.
     *
     * @param val A timestamp String that can be formatted as:
     *            - A datetime with fractional seconds
     *            - A datetime or date representation
     *            - An ISO format
     *            - A long timestamp
     *            - A timeOnly representation (HH:MM:SS)
     * @param checkBadFormat whether an unresolvable String throws instead of returning null.
     * @return Null in case the String could not be resolved as a valid TimeStamp or a ZonedDateTime.
     */
    public static ZonedDateTime turnToTimestamp(String val, boolean checkBadFormat) {
        // Surrounding spaces are ignored
        if (Constants.isNullValue(val) || val.isEmpty()) return null;

        // A whitespace-only string passes the emptiness check, trims to "" and then fails every
        // parser below.
        val = val.trim();
        ZonedDateTime s;

        // The standard format datetime with milliseconds or nanoseconds of less decimals
        if (val.length() > DATETIME_PATTERN.length() && val.charAt(DATE_PATTERN.length()) == ' ' && val.charAt(DATETIME_PATTERN.length()) == '.' && !val.contains("Z")) {
            // We have here either a standard date with millis or a date that only contains parts of the ms.
            String[] split = val.split("\\.");
            // Counts the digits after the last '.', which are the fractional seconds.
            int decimal = split[split.length - 1].length();
            DateTimeFormatter d = DATETIME_WITH_MILLIS_FMT;

            // Exactly 3 digits is not below MILLI_DECIMAL, so it is padded to 9 and parsed with
            // the nano formatter. "…07.5" becomes "…07.500" (millis formatter), "…07.1234" becomes
            // "…07.123400000" (nano formatter). With 0 or more than 9 digits nothing is padded and
            // the millis formatter is tried as is.
            if (decimal > 0 && decimal < MILLI_DECIMAL) {
                val += StringUtils.repeat("0", MILLI_DECIMAL - decimal); // adding {MILLI_DECIMAL - decimal} zeros
            } else if (decimal > 0 && decimal <= NANO_DECIMAL) {
                val += StringUtils.repeat("0", NANO_DECIMAL - decimal); // adding {NANO_DECIMAL - decimal} zeros
                d = DATETIME_WITH_NANO_FMT;
            }

            return ZonedDateTime.parse(val, d.withZone(Constants.DEFAULT_ZONE));
        }

        // 1.- Is it a datetime string?
        s = tryDateTime(val);
        // 2.- Is it a date string?
        if (s == null)
            s = tryDate(val);
        // 3.- Is isodatetime ? tested after the patterns above, as ISO parsing does not accept dates formatted as "yyyy-MM-dd"
        if (s == null)
            s = tryDefaultDateTime(val);
        // 4.- Is it a long datetime representation (in seconds or milliseconds)
        if (s == null)
            s = tryLong(val);
        // 5.- Is it a time only format?
        if (s == null)
            s = tryTimeOnly(val);

        // Bad format
        if (s == null && checkBadFormat)
            throw new RuntimeException("Unable to convert '" + val + "' into a DATE / TIMESTAMP format");

        // Null is returned only when checkBadFormat is false.
        return s;
    }

    /**
     * Only the first 10 characters are kept, so any time part is dropped: "2021-03-04 05:06:07"
     * gives midnight of 2021-03-04 in DEFAULT_ZONE.
     */
    public static ZonedDateTime tryDateOrTimestamp(String val) {
        String substring = val;
        if (val.length() > DATE_PATTERN.length())
            substring = val.substring(0, DATE_PATTERN.length());

        return TimestampParser.tryDateOnly(substring);
    }

    public static ZonedDateTime tryDateTime(String val) {
        return tryDateTime(val, DATETIME_FMT);
    }

    public static ZonedDateTime tryDateTime(String val, DateTimeFormatter format) {
        try {
            return ZonedDateTime.parse(val, format.withZone(Constants.DEFAULT_ZONE));
        } catch (DateTimeParseException exc) {
            // do nothing
        }
        return null;

    }

    public static ZonedDateTime tryDefaultDateTime(String val) {
        try {
            // The default ISO parser requires an offset or zone in the text, and the result keeps
            // that zone rather than DEFAULT_ZONE.
            return ZonedDateTime.parse(val);
        } catch (DateTimeParseException exc) {
            // do nothing
        }
        return null;
    }

    public static ZonedDateTime tryDate(String val) {
        return tryDateOnly(val);
    }

    public static ZonedDateTime tryDateOnly(String val) {
        try {
            return ZonedDateTime.parse(val, DATE_FMT.withZone(Constants.DEFAULT_ZONE));
        } catch (DateTimeParseException exc) {
            // do nothing
        }
        return null;
    }

    public static ZonedDateTime tryTimeOnly(String val) {
        try {
            return ZonedDateTime.parse(val, TIME_FMT.withZone(Constants.DEFAULT_ZONE));
        } catch (DateTimeParseException exc) {
            // do nothing
        }
        return null;
    }

    private static ZonedDateTime tryLong(String val) {
        // we have to check the value of the timestamp to understand which unit it is:
        //   - Less than 12 characters is for sure a SECONDS;
        //   - 12 characters could be SECONDS (99,999,999,999) if very far in the future
        ChronoUnit unit = detectUnitFromLong(val);
        return tryLong(val, unit, Constants.DEFAULT_ZONE);
    }

    /**
     * The format from Long is either Milliseconds or seconds since January 1 1970.
     * Here, we check if a long value is to be used in SECONDS or MILLISECONDS.
     *
     * @param val the numeric String value whose unit is detected.
     * @return the ChronoUnit which is used to make the conversions.
     */
    public static ChronoUnit detectUnitFromLong(String val) {
        // we have to check the value of the timestamp to understand which unit it is:
        //   - Less than 12 characters is for sure a SECONDS;
        //   - 12 characters could be SECONDS (99,999,999,999) if very far in the future
        if (val.length() >= 12) {
            return ChronoUnit.MILLIS;
        } else {
            return ChronoUnit.SECONDS;
        }
    }

    private static ZonedDateTime tryLong(String val, ChronoUnit unit, ZoneId zoneId) {
        try {
            long l = Long.parseLong(val);
            return fromLong(l, unit, zoneId);
        } catch (NumberFormatException exc) {
            // do nothing
        }
        return null;
    }

    private static ZonedDateTime fromLong(long val, ChronoUnit unit, ZoneId zoneId) {
        switch (unit) {
            case SECONDS:
                // The instant is turned into wall-clock time in zoneId and then labelled
                // DEFAULT_ZONE. Only when zoneId is DEFAULT_ZONE is the instant unchanged.
                return LocalDateTime.ofInstant(Instant.ofEpochSecond(val), zoneId).atZone(Constants.DEFAULT_ZONE);
            case MILLIS:
                return LocalDateTime.ofInstant(Instant.ofEpochMilli(val), zoneId).atZone(Constants.DEFAULT_ZONE);
            default:
                return null;
        }
    }

    /**
     * This method is used to convert string date of format "yyyy-MM-dd" into long.
     * Longer strings are cut to their "yyyy-MM-dd" prefix.
     * Caution, the string is considered as a date, hence it loses the notion of timezone.
     *
     * @param val the original 'date' as a String starting with the format "yyyy-MM-dd"
     * @return a long representing the local date at a start of a day.
     */
    public static long fromDateOrTsStringToMillis(String val) {
        // val must have at least 10 characters; a shorter string makes substring throw.
        if (val.length() == DATE_PATTERN.length()) {
            return fromDateStringToMillis(val);
        } else {
            return fromDateStringToMillis(val.substring(0, DATE_PATTERN.length()));
        }
    }

    /**
     * This method is used to convert string date of format "yyyy-MM-dd" into long.
     * Caution, the string is considered as a date, hence it loses the notion of timezone.
     *
     * @param val the original 'date' as a String in the format "yyyy-MM-dd"
     * @return a long representing the local date at a start of a day.
     */
    private static long fromDateStringToMillis(String val) {
        LocalDate d = LocalDate.parse(val, DATE_FMT);
        // Setting the Gregorian change to the largest Date makes this calendar purely Julian, so
        // the year, month and day fields are read as Julian. clear() zeroes the time fields so the
        // result is midnight, and the month is zero-based, hence the -1.
        if (d.getYear() < 1582) { // switch from Julian to Gregorian happened in 1582, hence all dates before are represented by days in Julian, so before 1582 we use Calendar class to match Julian dates
            GregorianCalendar c = (GregorianCalendar) Calendar.getInstance();
            c.clear();
            c.setGregorianChange(new Date(Long.MAX_VALUE));
            c.set(d.getYear(), d.getMonthValue()-1, d.getDayOfMonth());
            return c.toInstant().toEpochMilli(); // This is not a Julian <=> Gregorian converter
        }
        // Midnight of the date is kept as wall-clock time but moved to the system default zone, so
        // the millis depend on the JVM zone and not on DEFAULT_ZONE.
        return d.atStartOfDay(Constants.DEFAULT_ZONE).withZoneSameLocal(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    public static Timestamp fromDateTimeStringToTS(String val) {
        ZonedDateTime date = turnToTimestamp(val, false);
        if (date == null)
            return null;
        if (ConfOtherOptions.NO_TIMEZONE_CORRECTION.getBoolean()) {
            // We remove the correction
            return Timestamp.valueOf(date.toLocalDateTime());
        }
        return Timestamp.from(date.withZoneSameLocal(ZoneId.systemDefault()).toInstant());
    }

    public static String format(Timestamp ts) {
        return DATETIME_FMT.format(ts.toLocalDateTime());
    }

    public static String format(java.sql.Date date) {
        return DATE_FMT.format(date.toLocalDate());
    }

    public static String formatDate(String date) {
        LocalDate localDate = LocalDate.parse(date, TimestampParser.DATE_FMT);
        return TimestampParser.DATE_FMT.format(localDate);
    }

    public static Instant turnToDate(String date) {
        String parsedDate = date;
        if (date.length() > TimestampParser.DATE_PATTERN.length()) {
            parsedDate = date.substring(0, TimestampParser.DATE_PATTERN.length());
        }

        return LocalDate.parse(parsedDate, TimestampParser.DATE_FMT).atStartOfDay(Constants.DEFAULT_ZONE).toInstant();

    }

    public static Instant castFormat(Str str, boolean asDate) {
       // Anything longer than "yyyy-MM-dd HH:mm:ss" is rejected outright, so fractional seconds
       // and ISO strings never convert here.
       if (str.equals(ValStr.NULL) || str.length() > DATETIME_PATTERN.length()) return Constants.NULL_INSTANT; // nothing to do
        String value = str.toString();

        ZonedDateTime s = null;
        // both lines below catch great majority of strings (not-conforming to 'yyyy-MM-dd hh:mm:ss' and 'yyyy-MM-dd') as non-date
        if (value.length() > 1 && value.indexOf("-", 1) != -1) {
            if (value.length() == DATETIME_PATTERN.length()) {
                s = tryDateTime(value);
                // asDate truncates to midnight in the parsed zone (DEFAULT_ZONE).
                if (s != null) return asDate ? truncatedTo(s, ChronoUnit.DAYS).toInstant() : s.toInstant();
            } else if (value.length() == DATE_PATTERN.length()) {
                s = tryDate(value);
                if (s != null) return s.toInstant();
            }
        }

        // Unlike turnToTimestamp, numbers here are always taken as millis, whatever their length,
        // and read in the system default zone.
        s = tryLong(value, ChronoUnit.MILLIS, ZoneId.systemDefault());
        if (s != null) return asDate ? truncatedTo(s, ChronoUnit.DAYS).toInstant() : s.toInstant();
        return Constants.NULL_INSTANT; // nothing more to do
    }

    public static String format(long time) {
        // Uses the JVM default zone, not DEFAULT_ZONE.
        return DATETIME_FMT.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(time), TimeZone.getDefault().toZoneId()));
    }

    public static String formatDateTime(Instant time) {
        if (Constants.isNullValue(time)) return "NULL";
        return DATETIME_FMT.format(LocalDateTime.ofInstant(time, Constants.DEFAULT_ZONE));
    }

    public static Instant parseDateTime(String s) {
        if (Constants.isNullValue(s)) return Constants.NULL_INSTANT;
        // DATETIME_FMT carries a fixed zone, which lets Instant.from resolve the parsed local
        // fields.
        return Instant.from(DATETIME_FMT.parse(s));
    }

    public static String formatDate(Instant time) {
        if (Constants.isNullValue(time)) return "NULL";
        return DATE_FMT.format(time.atZone(Constants.DEFAULT_ZONE).toLocalDate());
    }

    public static Instant parseDate(String s) {
        if (Constants.isNullValue(s)) return Constants.NULL_INSTANT;
        return Instant.from(DATE_FMT.parse(s));
    }

    private static ChronoUnit toUnit(Field.TimeStampPrecision ts) {
        switch (ts) {
            case YEAR: return ChronoUnit.YEARS;
            case MONTH: return ChronoUnit.MONTHS;
            case DAY: return ChronoUnit.DAYS;
            case HOUR: return ChronoUnit.HOURS;
            case MINUTE: return ChronoUnit.MINUTES;
            case SECOND: return ChronoUnit.SECONDS;
            case MILLISECOND: return ChronoUnit.MILLIS;
            // Any other precision truncates to the day.
            default: return ChronoUnit.DAYS;
        }
    }
}
