/*
 * Holds one row's dimension, value, aggregate and count distinct arrays, which
 * BigIndexInsertStore.store wraps and adds to its current block until the block is inserted.
 */
package io.lornelix;

/**
 * One row waiting to be inserted in a big index partition.
 */
public class BigIndexInsertDataLine {

    private final Object[] dims;
    private final Object[] values;
    private final Object[] aggregates;
    private final Object[] countDistinct;

    /**
     * The arrays are kept and returned by reference, so changing one after storing changes the
     * buffered row.
     */
    public BigIndexInsertDataLine(Object[] dims, Object[] values, Object[] aggregates, Object[] countDistinct) {
        this.dims = dims;
        this.values = values;
        this.aggregates = aggregates;
        this.countDistinct = countDistinct;
    }

    public Object[] getDims() {
        return dims;
    }

    public Object[] getValues() {
        return values;
    }

    public Object[] getAggregates() {
        return aggregates;
    }

    public Object[] getCountDistinct() {
        return countDistinct;
    }
}
