/*
 * Parses and checks the start time, end time and limit given as strings for a query search. It
 * derives the local calendar days the range covers. A caller runs build and then checks getError;
 * on error, build stops early, and the fields it has not reached keep their default values. getDay
 * turns a day offset into a formatted date, so offsets 0 to getNbDays()-1 walk the range. Dates
 * use the JVM default time zone.
 */
package io.lornelix.monitor.services;

import io.lornelix.util.TimestampParser;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.TimeZone;


public class QueriesInterval {
    private LocalDate firstDay;
    private long startTimestamp;
    private long endTimestamp;
    private int nbDays;
    private int limit;
    private String error;

    public long getStart() {
        return startTimestamp;
    }

    public long getEnd() {
        return endTimestamp;
    }

    public int getNbDays() {
        return nbDays;
    }

    public String getDay(final int offset) {
        return TimestampParser.DATE_FMT.format(firstDay.plusDays(offset));
    }

    public int getLimit() {
        return limit;
    }

    public String getError() {
        return error;
    }

    /**
     * The checks run in order and the first failure sets error and returns, so at most one message
     * is recorded.
     */
    public void build(final String startTime,
                      final String endTime,
                      final String slimit) {
        if (!isLong(startTime)) {
            error = "Parameter start_time is not a number";
            return;
        }

        if (!isLong(endTime)) {
            error = "Parameter end_time is not a number";
            return;
        }

        if (!isInt(slimit)) {
            error = "Parameter limit is not a number";
            return;
        }

        startTimestamp = Long.parseLong(startTime);
        endTimestamp = Long.parseLong(endTime);
        firstDay = getDate(startTimestamp);
        final LocalDate lastDay = getDate(endTimestamp);
        // Counts calendar days inclusively: a start and end on the same local day give 1, and the
        // 3rd to the 5th give 3.
        nbDays = (int) ChronoUnit.DAYS.between(firstDay, lastDay) + 1;
        if (nbDays <= 0 ||
            firstDay.isAfter(lastDay)) {
            error = "Start time should be before the end time.";
            return;
        }
        // The limit is stored only after the range has passed its check, so on a range error it
        // stays 0.
        limit = Integer.parseInt(slimit);
    }

    private static boolean isLong(final String s) {
        try {
            Long.parseLong(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static boolean isInt(final String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Takes epoch milliseconds and gives the date in the JVM default zone, so the same timestamp
     * can fall on a different day on hosts with other zone settings.
     */
    public static LocalDate getDate(final long ts) {
        return Instant.ofEpochMilli(ts).atZone(TimeZone.getDefault().toZoneId()).toLocalDate();
    }

    public static LocalDateTime getDateTime(final long ts) {
        return Instant.ofEpochMilli(ts).atZone(TimeZone.getDefault().toZoneId()).toLocalDateTime();
    }
}
