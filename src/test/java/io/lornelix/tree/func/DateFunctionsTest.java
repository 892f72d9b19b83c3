/*
 * Evaluates date functions on text constants with no row. The tests cover extracting parts of a
 * date, date arithmetic with its end-of-month rules, and conversion to and from epoch seconds.
 * They also check that null or unparsable input gives each result type's null. The expected 86400
 * for 1970-01-02 00:00:00 shows the conversions apply no time-zone offset.
 */
package io.lornelix.tree.func;

import static io.lornelix.tree.func.F.f;
import static io.lornelix.tree.func.F.n;
import static io.lornelix.tree.func.F.nul;
import static io.lornelix.tree.func.F.s;
import static io.lornelix.tree.func.F.str;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.Field;
import io.lornelix.collection.Constants;
import io.lornelix.tree.Tree;
import org.junit.jupiter.api.Test;

class DateFunctionsTest {

    /**
     * Timestamp text shared by most tests, which each function parses from a string constant.
     */
    private static final Tree TS = s("2021-01-03 10:20:30");

    @Test
    void partsOfADate() {
        assertEquals(2021, f(new Year(), TS).evalLong(null));
        assertEquals(1, f(new Quarter(), TS).evalLong(null));
        assertEquals(3, f(new Dayofmonth(), TS).evalLong(null));
        // 2021-01-03 is a Sunday: 1 in Hive's numbering, and in ISO week 53 of 2020.
        assertEquals(1, f(new Dayofweek(), TS).evalLong(null));
        assertEquals(53, f(new Weekofyear(), TS).evalLong(null));
        assertEquals(3, f(new Dayofyear(), TS).evalLong(null));
        assertEquals(10, f(new Hour(), TS).evalLong(null));
        assertEquals(20, f(new Minute(), TS).evalLong(null));
        assertEquals(30, f(new Second(), TS).evalLong(null));
        // Last_day is read here as a day number: 29 for February of the leap year 2020.
        assertEquals(29, f(new Last_day(), s("2020-02-10")).evalLong(null));
    }

    @Test
    void dateArithmetic() {
        // Date_add drops the time, so 2021-01-03 10:20:30 plus 5 days prints as 2021-01-08, and
        // the field type is DATE.
        assertEquals("2021-01-08", str(f(new Date_add(), TS, n(5))));
        // Subtracting 5 days crosses the year boundary to 2020-12-29.
        assertEquals("2020-12-29", str(f(new Date_sub(), TS, n(5))));
        assertEquals(Field.Type.DATE, f(new Date_add(), TS, n(5)).getFieldType());
        // The last day of a month, or a day the new month lacks, gives the new month's last day.
        assertEquals("2020-02-29", str(f(new Add_months(), s("2020-01-31"), n(1))));
        assertEquals("2020-04-30", str(f(new Add_months(), s("2020-02-29"), n(2))));
        // A third operand is an output pattern, so 2020-01-15 plus 2 months prints as 2020/03.
        assertEquals("2020/03", str(f(new Add_months(), s("2020-01-15"), n(2), s("yyyy/MM"))));
        // The second date is subtracted from the first, in days: 2021-01-01 minus 2021-01-03 is
        // -2.
        assertEquals(-2, f(new Datediff(), s("2021-01-01"), TS).evalLong(null));
        // The whole months from 1996-10 to 1997-02 are 4. The rest is (28 - 30 days + 10.5 hours)
        // = -1.5625 days, spread over 31, which is about -0.0504, giving 3.94959677.
        assertEquals(3.94959677, f(new Months_between(), s("1997-02-28 10:30:00"), s("1996-10-30")).evalDouble(null), 1e-9);
        // 2020-03-31 and 2020-02-29 are both last days of their months, and the result is exactly
        // 1.0, without the 2-day gap.
        assertEquals(1.0, f(new Months_between(), s("2020-03-31"), s("2020-02-29")).evalDouble(null));
        assertEquals("2021-01-03", str(f(new To_date(), TS)));
        assertEquals("2021-01", str(f(new Date_format(), TS, s("yyyy-MM"))));
    }

    @Test
    void epochSeconds() {
        assertEquals(86400, f(new Unix_timestamp(), s("1970-01-02 00:00:00")).evalLong(null));
        // The pattern reads 02/01/1970 01 as 2 January at 01:00, that is one day and one hour:
        // 86400 + 3600 seconds.
        assertEquals(86400 + 3600, f(new Unix_timestamp(), s("02/01/1970 01"), s("dd/MM/yyyy HH")).evalLong(null));
        assertEquals("1970-01-02 00:00:00", str(f(new From_unixtime(), n(86400))));
        // The optional pattern formats the output, so yyyy keeps only the year.
        assertEquals("1970", str(f(new From_unixtime(), n(86400), s("yyyy"))));
    }

    @Test
    void nullsAndBadDatesGiveNull() {
        assertEquals(Long.MIN_VALUE, f(new Year(), nul()).evalLong(null));
        // Text that is not a date gives null instead of an error.
        assertEquals(Long.MIN_VALUE, f(new Month(), s("not a date")).evalLong(null));
        // Text that does not match its pattern gives null.
        assertEquals(Long.MIN_VALUE, f(new Unix_timestamp(), s("1970-01-02"), s("dd/MM/yyyy")).evalLong(null));
        assertTrue(Constants.isNullValue(f(new Date_add(), TS, nul()).evalStr(null)));
        assertTrue(Double.isNaN(f(new Months_between(), nul(), TS).evalDouble(null)));
        // A null timestamp result is Constants.NULL_INSTANT.
        assertEquals(Constants.NULL_INSTANT, f(new Add_months(), nul(), n(1)).evalTimestamp(null));
    }
}
