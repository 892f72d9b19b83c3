/*
 * Checks Str, a string backed by bytes: a view into part of a byte array equals and hashes like
 * the whole string, comparison treats bytes as unsigned, and a zero byte ends the text. It also
 * checks that ConvertUtils keeps null sentinels when narrowing and parsing numbers.
 */
package io.lornelix.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.ConvertUtils;

import org.junit.jupiter.api.Test;

class StrTest {

    @Test
    void viewsCompareByBytesAsUnsignedAndEqualWholeStrings() {
        Str view = new Str("xxabcyy".getBytes(), 2, 3);
        assertEquals(new Str("abc"), view);
        assertEquals(new Str("abc").hashCode(), view.hashCode());
        // A non-ASCII character sorts after 'z' because its bytes are compared as unsigned.
        assertTrue(new Str("\u00e9").compareTo(new Str("z")) > 0);
        assertTrue(new Str("ab").compareTo(new Str("abc")) < 0);
        assertEquals("ab", new Str(new byte[] {'a', 'b', 0, 'c'}, 0).toString());
    }

    @Test
    void narrowNumbersKeepTheirNullSentinels() {
        assertEquals(Constants.NULL_LONG, ConvertUtils.byteToLong(ConvertUtils.longToByte(Constants.NULL_LONG)));
        assertEquals(Constants.NULL_INT, ConvertUtils.longToInt(Constants.NULL_LONG));
        assertEquals(-12L, ConvertUtils.byteArrayToLong("-12\0".getBytes(), 0));
        assertEquals(null, ConvertUtils.byteArrayToLongObject("NULL".getBytes(), 0, 4));
        assertEquals(Constants.NULL_INSTANT, ConvertUtils.convertTimestamp(Constants.NULL_LONG));
    }
}
