/*
 * Subtraction; long results wrap around on overflow, as Java long arithmetic does.
 */
package io.lornelix.tree;

public class ArithMinus extends Arith {
    @Override
    public String getName() {
        return "-";
    }

    @Override
    protected long apply(long a, long b) {
        return a - b;
    }

    @Override
    protected double apply(double a, double b) {
        return a - b;
    }
}
