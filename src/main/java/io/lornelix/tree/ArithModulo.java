/*
 * Java % keeps the sign of the dividend, so -7 % 3 gives -1, and on doubles 7.5 % 2 gives 1.5.
 */
package io.lornelix.tree;

import io.lornelix.collection.Constants;

/**
 * Remainder; a zero divisor gives null.
 */
public class ArithModulo extends Arith {
    @Override
    public String getName() {
        return "%";
    }

    @Override
    protected long apply(long a, long b) {
        return b == 0 ? Constants.NULL_LONG : a % b;
    }

    @Override
    protected double apply(double a, double b) {
        return b == 0 ? Constants.NULL_DOUBLE : a % b;
    }
}
