/*
 * Parses expression text against a table with no fields and evaluates the result with no row. The
 * tests check that function names, CASE, IN, unary minus and NOT become working trees. They also
 * check that a wrong argument count is rejected when the text is parsed.
 */
package io.lornelix.tree.func;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.foundationdb.sql.StandardException;
import io.lornelix.Schema;
import io.lornelix.VTable;
import io.lornelix.tree.Parser;
import io.lornelix.tree.Tree;
import org.junit.jupiter.api.Test;

/** SQL text through the parser, which finds each function class by its name. */
class FuncParseTest {

    /**
     * Each call builds a new field-less table in a new schema.
     */
    private static Tree parse(String exp) throws StandardException {
        VTable vt = new VTable("t", new Schema("s"));
        return new Parser(vt).parseExpression(exp, vt);
    }

    @Test
    void parsedFunctionsEvaluate() throws StandardException {
        assertEquals(2021, parse("year('2021-01-03')").evalLong(null));
        // The search for bar starts at position 5, counted from 1, and finds the second occurrence
        // at 7.
        assertEquals(7, parse("locate('bar', 'foobarbar', 5)").evalLong(null));
        // substr from position 5 of Facebook, counted from 1, gives book.
        assertEquals("book", parse("substr('Facebook', 5)").evalStr(null).toString());
        assertEquals("100", parse("regexp_extract('foothebar100', '([a-z]+)([0-9]+)', 2)").evalStr(null).toString());
        assertEquals("b", parse("coalesce(NULL, 'b')").evalStr(null).toString());
        assertEquals("b", parse("CASE WHEN 1 > 2 THEN 'a' ELSE 'b' END").evalStr(null).toString());
        assertEquals(1, parse("3 IN (1, 3)").evalLong(null));
        assertEquals(3.0, parse("sqrt(9)").evalDouble(null));
        assertEquals(-2, parse("-(2)").evalLong(null));
        // IS NOT NULL parses as NOT around IS NULL.
        assertEquals(1, parse("'a' IS NOT NULL").evalLong(null));
        // 3 IN (1, 3) is 1, and NOT turns it into 0.
        assertEquals(0, parse("NOT (3 IN (1, 3))").evalLong(null));
        assertEquals("A B", parse("upper(trim('  a b '))").evalStr(null).toString());
        assertEquals("a b ", parse("ltrim('  a b ')").evalStr(null).toString());
        assertEquals("  a b", parse("rtrim('  a b ')").evalStr(null).toString());
    }

    @Test
    void regexpExtractNeedsThreeArguments() {
        // With two arguments the parser throws StandardException instead of building a tree.
        assertThrows(StandardException.class, () -> parse("regexp_extract('a', 'b')"));
    }
}
