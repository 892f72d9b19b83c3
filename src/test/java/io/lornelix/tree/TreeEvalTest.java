/*
 * Builds one VTable with four key fields and one value field. It parses WHERE-style expressions
 * against it and evaluates the trees on a Line that carries insert keys and values. The tests
 * check how nulls propagate through arithmetic and three-valued logic, how casts and date
 * constants work, and that a tree printed back to source parses to an equal tree.
 */
package io.lornelix.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.Field;
import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.collection.Constants;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Expressions parsed as a SELECT parses them, evaluated on an inserted row (a, b: BIGINT keys,
 * s: STRING key, d: TIMESTAMP key, x: DOUBLE value).
 */
class TreeEvalTest {
    /**
     * Shared by every test and built once by table().
     */
    private static VTable vt;

    @BeforeAll
    static void table() {
        vt = new VTable("tree_eval", Schemas.getDefault());
        String[] names = {"a", "b", "s", "d"};
        Field.Type[] types = {Field.Type.BIGINT, Field.Type.BIGINT, Field.Type.STRING, Field.Type.TIMESTAMP};
        for (int i = 0; i < names.length; i++) {
            Field f = new Field().init(names[i], types[i], true, false);
            // Each key field gets a dimension identifier equal to its position, matching the order
            // of insertKeys in row(); x gets value column 0, the only slot of insertValues.
            f.setDimIdentifier(i);
            vt.addField(f);
        }
        Field x = new Field().init("x", Field.Type.DOUBLE, false, true);
        x.setColumnId(0);
        vt.addField(x);
        vt.fields = vt.hfields.values().toArray(new Field[0]);
    }

    /**
     * Names resolve against vt, so each parse sees the fields defined in table().
     */
    private static Tree parse(String exp) throws Exception {
        return new Parser(false).parseWhereExpression(exp, vt);
    }

    /**
     * Keys go into insertKeys in the order a, b, s, d, with d passed as text, and x is the single
     * insert value.
     */
    private static Line row(Object a, Object b, String s, String d, Object x) {
        Line line = new Line();
        line.insertKeys = new Object[] {a, b, s, d};
        line.insertValues = new Object[] {x};
        return line;
    }

    /**
     * Integer evaluation, used mostly for comparisons, where 1 is true and 0 is false.
     */
    private static long eval(String exp, Line line) throws Exception {
        return parse(exp).evalLong(line);
    }

    @Test
    void arithmeticWithNulls() throws Exception {
        Line line = row(7L, null, "NULL", "2020-01-02 10:00:00", 2.5);
        assertEquals(10, parse("a + 3").evalLong(line));
        // A null operand makes the sum null, which comes back as Constants.NULL_LONG.
        assertEquals(Constants.NULL_LONG, parse("a + b").evalLong(line));
        // Division by zero gives NaN rather than an exception, and a / 2 stays a double, 3.5, not
        // an integer quotient.
        assertTrue(Double.isNaN(parse("a / 0").evalDouble(line)));
        assertEquals(3.5, parse("a / 2").evalDouble(line));
        assertEquals(1, parse("a % 3").evalLong(line));
        assertEquals(17.5, parse("a * x").evalDouble(line));
    }

    @Test
    void comparisonsAndBooleanLogicWithNulls() throws Exception {
        Line line = row(7L, null, "abc", "2020-01-02 10:00:00", 2.5);
        assertEquals(1, eval("a = 7", line));
        assertEquals(Constants.NULL_LONG, eval("b = 7", line));
        // Three-valued logic: null AND false is 0, null AND true is null, null OR true is 1, and
        // null OR false is null.
        assertEquals(0, eval("b = 7 AND a = 8", line));
        assertEquals(Constants.NULL_LONG, eval("b = 7 AND a = 7", line));
        assertEquals(1, eval("b = 7 OR a = 7", line));
        assertEquals(Constants.NULL_LONG, eval("b = 7 OR a = 8", line));
        assertEquals(1, eval("a BETWEEN 5 AND 7", line));
        // -a is -7, which lies above the upper bound -7.5, so the result is 0.
        assertEquals(0, eval("-a BETWEEN -9 AND -7.5", line));
        assertEquals(Constants.NULL_LONG, eval("b BETWEEN 5 AND 7", line));
        // 'abc' sorts after 'abb' and 2.5 is below 3, so both parts hold.
        assertEquals(1, eval("s > 'abb' AND x < 3", line));
        SQL sql = new SQL();
        // testWhere does not let a row through when the condition is null.
        assertFalse(sql.testWhere(line, parse("b = 7")));
    }

    @Test
    void castsAndDateConstants() throws Exception {
        Line line = row(7L, 2L, "12", "2020-01-02 10:00:00", 2.5);
        // The string '12' is cast to 12, and adding 1 gives 13.
        assertEquals(13, eval("CAST(s AS INT) + 1", line));
        assertEquals("2.5", parse("CAST(x AS STRING)").evalStr(line).toString());
        // Casting 2.5 to INT gives 2, dropping the fraction.
        assertEquals(2, parse("CAST(x AS INT)").evalLong(line));
        // A date-only constant compares with the timestamp 2020-01-02 10:00: it is after
        // 2020-01-01 and not before 2020-01-02.
        assertEquals(1, eval("d > '2020-01-01'", line));
        assertEquals(0, eval("d < '2020-01-02'", line));
        assertEquals("2020-01-02", parse("CAST(d AS DATE)").evalStr(line).toString());
        // A string key compared with a number: s, holding '12', equals 12.
        assertEquals(1, eval("s = 12", line));
    }

    @Test
    void sourceParsesBackIntoAnEqualTree() throws Exception {
        for (String exp : Arrays.asList("(a + 1) * 2 > x", "d BETWEEN '2020-01-01' AND '2020-12-31'", "NOT (s = 'x') OR b IS NULL")) {
            Tree t = parse(exp);
            // The source text rebuilt by getSource must parse back into a tree equal to the first,
            // which keeps Tree equality and getSource consistent.
            assertEquals(t, parse(t.getSource(vt.getName(), false, true)));
        }
    }
}
