/*
 * Evaluates conditional and null-testing functions on constant operands built with F, with no row.
 * The tests check which operand each function picks, how null conditions, operands and list items
 * behave, and which result type If reports.
 */
package io.lornelix.tree.func;

import static io.lornelix.tree.func.F.d;
import static io.lornelix.tree.func.F.f;
import static io.lornelix.tree.func.F.n;
import static io.lornelix.tree.func.F.nul;
import static io.lornelix.tree.func.F.s;
import static io.lornelix.tree.func.F.str;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.lornelix.tree.SQL;
import org.junit.jupiter.api.Test;

class ConditionalFunctionsTest {

    @Test
    void ifCoalesceAndNvlPickTheirOperand() {
        // A true condition (1) picks the second operand, 2.
        assertEquals(2, f(new If(), n(1), n(2), n(3)).evalLong(null));
        // A null condition is false; a missing else gives null.
        assertEquals(3, f(new If(), nul(), n(2), n(3)).evalLong(null));
        // Long.MIN_VALUE is the null these tests expect from evalLong.
        assertEquals(Long.MIN_VALUE, f(new If(), n(0), n(2), nul()).evalLong(null));
        // A null else branch leaves the type as LONG from the then branch, while a DOUBLE else
        // branch makes the type DOUBLE.
        assertEquals(SQL.Type.LONG, f(new If(), n(0), n(2), nul()).getType());
        assertEquals(SQL.Type.DOUBLE, f(new If(), n(0), n(2), d(1.5)).getType());
        assertEquals("b", str(f(new Coalesce(), nul(), s("b"), s("c"))));
        // Abs of null is null, so Nvl falls back to 7.
        assertEquals(7, f(new Nvl(), f(new Abs(), nul()), n(7)).evalLong(null));
    }

    @Test
    void nullTests() {
        assertEquals(1, f(new Isnull(), nul()).evalLong(null));
        assertEquals(0, f(new Is_null(), n(0)).evalLong(null));
        // The empty string is not null.
        assertEquals(1, f(new Isnotnull(), s("")).evalLong(null));
        // sqrt(-1) gives null, so IS NOT NULL is 0.
        assertEquals(0, f(new Is_not_null(), f(new Sqrt(), n(-1))).evalLong(null));
    }

    @Test
    void inListWithNulls() {
        assertEquals(1, f(new In(), n(2), n(1), n(2)).evalLong(null));
        // Membership compares numerically, so 2 matches 2.0.
        assertEquals(1, f(new In(), n(2), d(2.0)).evalLong(null));
        assertEquals(1, f(new In(), s("b"), s("a"), s("b")).evalLong(null));
        assertEquals(0, f(new In(), n(3), n(1), n(2)).evalLong(null));
        // Hive: null when nothing matches and the list holds a null, or when x is null.
        assertEquals(Long.MIN_VALUE, f(new In(), n(3), n(1), nul()).evalLong(null));
        assertEquals(Long.MIN_VALUE, f(new In(), nul(), n(1)).evalLong(null));
    }
}
