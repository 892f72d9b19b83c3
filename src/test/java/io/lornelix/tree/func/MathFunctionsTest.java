/*
 * Evaluates numeric functions on constants. The tests cover ordinary results and result types, the
 * always-positive-style modulus, null and out-of-domain operands, and a seeded random generator
 * repeating its sequence.
 */
package io.lornelix.tree.func;

import static io.lornelix.tree.func.F.d;
import static io.lornelix.tree.func.F.f;
import static io.lornelix.tree.func.F.n;
import static io.lornelix.tree.func.F.nul;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.tree.SQL;
import org.junit.jupiter.api.Test;

class MathFunctionsTest {

    @Test
    void valuesOnOrdinaryNumbers() {
        assertEquals(3.0, f(new Sqrt(), n(9)).evalDouble(null));
        // Log takes the base first: log base 2 of 8 is 3.
        assertEquals(3.0, f(new Log(), n(2), n(8)).evalDouble(null), 1e-12);
        assertEquals(2.0, f(new Log10(), d(100)).evalDouble(null), 1e-12);
        assertEquals(1024.0, f(new Power(), n(2), n(10)).evalDouble(null));
        assertEquals(-1.0, f(new Sign(), d(-2.5)).evalDouble(null));
        // -Long.MAX_VALUE is used because the absolute value of Long.MIN_VALUE does not fit in a
        // long, and that value is the null these tests expect.
        assertEquals(Long.MAX_VALUE, f(new Abs(), n(-Long.MAX_VALUE)).evalLong(null));
        assertEquals(-7, f(new Minus(), n(7)).evalLong(null));
        assertEquals(SQL.Type.LONG, f(new Pmod(), n(-7), n(3)).getType());
        // Hive's pmod: ((a % b) + b) % b.
        assertEquals(2, f(new Pmod(), n(-7), n(3)).evalLong(null));
        assertEquals(-1, f(new Pmod(), n(5), n(-3)).evalLong(null));
        // The same rule with a double: -1.5 % 3 is -1.5, and adding 3 gives 1.5.
        assertEquals(1.5, f(new Pmod(), d(-1.5), n(3)).evalDouble(null), 1e-12);
        assertEquals(4, f(new Ceiling(), d(3.2)).evalLong(null));
    }

    @Test
    void nullsAndValuesOutsideTheDomainGiveNull() {
        assertTrue(Double.isNaN(f(new Sqrt(), n(-1)).evalDouble(null)));
        assertTrue(Double.isNaN(f(new Ln(), n(0)).evalDouble(null)));
        // A logarithm in base 1 has no value, so the result is NaN.
        assertTrue(Double.isNaN(f(new Log(), n(1), n(8)).evalDouble(null)));
        assertTrue(Double.isNaN(f(new Acos(), d(1.5)).evalDouble(null)));
        assertTrue(Double.isNaN(f(new Pow(), nul(), n(0)).evalDouble(null)));
        // A modulus by zero gives null, not an exception.
        assertEquals(Long.MIN_VALUE, f(new Pmod(), n(5), n(0)).evalLong(null));
        assertEquals(Long.MIN_VALUE, f(new Abs(), nul()).evalLong(null));
        assertEquals(Long.MIN_VALUE, f(new Minus(), f(new Abs(), nul())).evalLong(null));
    }

    @Test
    void randWithASeedRepeatsItsSequence() {
        // Rand and Random, given the same seed 42, must yield the same first value, which lies in
        // [0, 1).
        Rand a = f(new Rand(), n(42));
        Rand b = f(new Random(), n(42));
        double first = a.evalDouble(null);
        assertEquals(first, b.evalDouble(null));
        assertTrue(first >= 0 && first < 1);
        // isConstant is false even though the seed is a constant.
        assertTrue(!a.isConstant());
    }
}
