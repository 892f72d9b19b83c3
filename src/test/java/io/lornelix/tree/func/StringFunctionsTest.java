/*
 * Evaluates string functions on constants built with F. The tests cover substring positions,
 * searching, padding, joining, splitting, hex conversion, regular expressions, host extraction and
 * character counts. They then check null and bad arguments, the group check of Regexp_extract, and
 * how Concat handles two numbers.
 */
package io.lornelix.tree.func;

import static io.lornelix.tree.func.F.f;
import static io.lornelix.tree.func.F.n;
import static io.lornelix.tree.func.F.nul;
import static io.lornelix.tree.func.F.s;
import static io.lornelix.tree.func.F.str;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.collection.Constants;
import io.lornelix.tree.SQL;
import org.junit.jupiter.api.Test;

class StringFunctionsTest {

    @Test
    void valuesOnOrdinaryStrings() {
        // With a null third operand, the substring runs to the end.
        assertEquals("book", str(f(new Substring(), s("Facebook"), n(5), null)));
        // A negative start counts from the end: -5 in the 8-character Facebook is the e, and 3
        // characters give ebo.
        assertEquals("ebo", str(f(new Substring(), s("Facebook"), n(-5), n(3))));
        // A start past the end gives an empty string, not null.
        assertEquals("", str(f(new Substring(), s("Facebook"), n(20), n(3))));
        assertEquals(5, f(new Instr(), s("Facebook"), s("boo")).evalLong(null));
        assertEquals(7, f(new Locate(), s("bar"), s("foobarbar"), n(5)).evalLong(null));
        // Starting at position 0 finds nothing and returns 0.
        assertEquals(0, f(new Locate(), s("bar"), s("foobarbar"), n(0)).evalLong(null));
        // The pad repeats and is cut to fit: 3 characters are needed, so ??? comes before hi.
        assertEquals("???hi", str(f(new Lpad(), s("hi"), n(5), s("??"))));
        assertEquals("hi???", str(f(new Rpad(), s("hi"), n(5), s("??"))));
        // A length shorter than the string cuts it, keeping its first character.
        assertEquals("h", str(f(new Lpad(), s("hi"), n(1), s("??"))));
        // Null arguments after the separator are skipped, not turned into text.
        assertEquals("a-c", str(f(new Concat_ws(), s("-"), s("a"), nul(), s("c"))));
        // The index is counted from 0: a,b,,c splits into a, b, an empty string and c, and 1 picks
        // b.
        assertEquals("b", str(f(new Split(), s("a,b,,c"), s(","), n(1))));
        assertEquals("abc", str(f(new Concat(), s("a"), s("b"), s("c"))));
        assertEquals("4142", str(f(new Hex(), s("AB"))));
        // A number is shown as its 64-bit two's complement, so -1 gives sixteen Fs.
        assertEquals("FFFFFFFFFFFFFFFF", str(f(new Hex(), n(-1))));
        assertEquals("AB", str(f(new Unhex(), s("4142"))));
        assertEquals("100", str(f(new Regexp_extract(), s("foothebar100"), s("([a-z]+)([0-9]+)"), n(2))));
        // Each word is replaced by its first letter through the group reference $1.
        assertEquals("f-b", str(f(new Regexp_replace(), s("foo-bar"), s("([a-z])[a-z]*"), s("$1"))));
        assertEquals("www.a.com", str(f(new Host(), s("https://www.a.com:8080/x?y=1"))));
        // Without a scheme, the text before the first slash is still taken as the host.
        assertEquals("www.a.com", str(f(new Host(), s("www.a.com/x"))));
        // The string is one code point stored in two UTF-16 chars: Char_length counts code points
        // (1) and Length counts chars (2).
        assertEquals(1, f(new Char_length(), s("\uD83D\uDE00")).evalLong(null));
        assertEquals(2, f(new Length(), s("\uD83D\uDE00")).evalLong(null));
    }

    @Test
    void nullsGiveNull() {
        assertTrue(Constants.isNullValue(f(new Concat(), s("a"), nul()).evalStr(null)));
        assertTrue(Constants.isNullValue(f(new Concat_ws(), nul(), s("a")).evalStr(null)));
        assertTrue(Constants.isNullValue(f(new Substring(), nul(), n(1), n(2)).evalStr(null)));
        assertEquals(Long.MIN_VALUE, f(new Locate(), s("a"), nul()).evalLong(null));
        // Index 5 is beyond the three parts of a,b, so the result is null.
        assertTrue(Constants.isNullValue(f(new Split(), s("a,b"), s(","), n(5)).evalStr(null)));
        // An empty pad or a non-hexadecimal digit is a bad argument: null.
        assertTrue(Constants.isNullValue(f(new Lpad(), s("hi"), n(5), s("")).evalStr(null)));
        assertTrue(Constants.isNullValue(f(new Unhex(), s("4G")).evalStr(null)));
    }

    @Test
    void regexpExtractChecksTheGroupIndex() {
        Regexp_extract extract = f(new Regexp_extract(), s("abc"), s("(b)"), n(2));
        // With the pattern set to (b), which has one group, asking for group 2 throws
        // IllegalArgumentException on evaluation.
        extract.setPattern("(b)");
        assertThrows(IllegalArgumentException.class, () -> extract.evalStr(null));
        // No match gives an empty string rather than null.
        assertEquals("", str(f(new Regexp_extract(), s("xyz"), s("(b)"), n(1))));
    }

    @Test
    void concatOfTwoNumbersIsTheirSum() {
        Concat c = f(new Concat(), n(2), n(3));
        // The check returns true for two numeric operands; Concat then reports LONG and evaluates
        // 2 + 3 to 5.
        assertTrue(c.checkPowerBIbug());
        assertEquals(SQL.Type.LONG, c.getType());
        assertEquals(5, c.evalLong(null));
    }
}
