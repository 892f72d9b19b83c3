/*
 * Reads DATE and TIMESTAMP columns for JdbcDataLoader, first through the ResultSet overloads that
 * take a UTC Calendar. If the driver throws an SQLException whose message is exactly "Method not
 * supported", the matching flag is cleared and the plain overloads are used from then on.
 * Timestamps become an Instant that readTimestamp shapes by the target field type; dates become a
 * LocalDate.
 */
package io.lornelix.server.load;

import io.lornelix.Field;
import io.lornelix.collection.Constants;
import io.lornelix.util.TimestampParser;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * This class help us to manage Timestamp and Date because
 * some driver does not implement the methods with calendar parameter
 */
class JdbcTimeHelper {
    /**
     * Shared by every calendar call on this helper; each loader builds its own helper.
     */
    private final Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

    /**
     * These flags start true and only ever turn false, so a driver is probed once per helper for
     * each method.
     */
    private boolean timestampWithCalSupported = true;
    private boolean dateWithCalSupported = true;

    /**
     * Null stays null. A TIMESTAMP field is truncated to its precision, DATE becomes the local
     * date in DEFAULT_ZONE, STRING is formatted by DATETIME_FMT, and any other type gets the
     * Instant.
     */
    Object readTimestamp(ResultSet res, int idx, Field field) throws SQLException {
        Instant instant;
        if (timestampWithCalSupported) {
            instant = handleTimestampWithCalendar(res, idx);
        } else {
            instant = handleTimestampWithoutCalendar(res, idx);
        }
        if (null == instant) {
            return null;
        } else if (Field.Type.TIMESTAMP == field.getType()) {
            return TimestampParser.truncatedTo(instant, field.getTimestampPrecision());
        } else if (Field.Type.DATE == field.getType()) {
            return instant.atZone(Constants.DEFAULT_ZONE).toLocalDate();
        } else if (Field.Type.STRING == field.getType()) {
            return TimestampParser.DATETIME_FMT.format(instant);
        }
        return instant;
    }

    private Instant handleTimestampWithCalendar(ResultSet res, int idx) throws SQLException {
        try {
            Timestamp ts = res.getTimestamp(idx, utcCal);
            return ts == null ? null : ts.toInstant();
        } catch (SQLException e) {
            // Any other SQLException is rethrown unchanged.
            if (isNotSupportedException(e)) {
                timestampWithCalSupported = false;
                return handleTimestampWithoutCalendar(res, idx);
            }
            throw e;
        }
    }

    private static Instant handleTimestampWithoutCalendar(ResultSet res, int idx) throws SQLException {
        Timestamp ts = res.getTimestamp(idx);
        if (ts == null) {
            return null;
        } else {
            // Keeps the local date-time the driver produced in the JVM zone and reads it again in
            // DEFAULT_ZONE. Example: 10:00 in the JVM zone is treated as 10:00 in DEFAULT_ZONE.
            return OffsetDateTime.ofInstant(ts.toInstant(), ZoneId.systemDefault()).atZoneSimilarLocal(Constants.DEFAULT_ZONE).toInstant();
        }
    }

    LocalDate readDate(ResultSet res, int idx, Field field) throws SQLException {
        LocalDate localDate;
        if (dateWithCalSupported) {
            localDate = handleDateWithCalendar(res, idx);
        } else {
            localDate = handleDateWithoutCalendar(res, idx);
        }
        return localDate;
    }

    private LocalDate handleDateWithCalendar(ResultSet res, int idx) throws SQLException {
        try {
            Date date = res.getDate(idx, utcCal);
            // The date's milliseconds are read back in UTC, the same zone the driver was given, so
            // the calendar day is kept.
            return date == null ? null : Instant.ofEpochMilli(date.getTime()).atZone(utcCal.getTimeZone().toZoneId()).toLocalDate();
        } catch (SQLException e) {
            if (isNotSupportedException(e)) {
                dateWithCalSupported = false;
                return handleDateWithoutCalendar(res, idx);
            }
            throw e;
        }
    }

    private static LocalDate handleDateWithoutCalendar(ResultSet res, int idx) throws SQLException {
        Date date = res.getDate(idx);
        return date == null ? null : date.toLocalDate();
    }


    private static boolean isNotSupportedException(SQLException e) {
        return e != null && "Method not supported".equals(e.getMessage());
    }


}
