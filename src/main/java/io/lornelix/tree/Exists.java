/*
 * Evaluates EXISTS from the row count of the table that holds the subquery rows: 1 when that count
 * is positive and 0 otherwise, never the null long.
 */
package io.lornelix.tree;

import io.lornelix.Table;

import java.time.Instant;

/**
 * EXISTS (subquery): true when the table that receives the subquery rows holds one.
 */
public class Exists extends OpBool {
    private final Table table;

    public Exists(Table table) {
        this.table = table;
    }

    /** The subquery, as it is delegated to an external database. */
    public SQL getSubQuery() {
        return table.getVTable().getSubQuery();
    }

    @Override
    public String getName() {
        return "EXISTS";
    }

    @Override
    public boolean isConstant() {
        // The answer depends on the table's rows when evaluated, so the node is neither constant
        // nor cachable.
        return false;
    }

    @Override
    public boolean isCachable() {
        return false;
    }

    @Override
    public long evalLong(Line line) {
        return table.getCount() > 0 ? 1 : 0;
    }

    @Override
    protected long doEvalLong(Line line) {
        return evalLong(line);
    }

    @Override
    protected long doEvalTimestamp(Instant l1, Instant l2) {
        throw new UnsupportedOperationException("Not to be used.");
    }

    @Override
    public void getSource(StringBuilder sb, SourceGeneration generation) {
        // Writes the virtual table's name in backticks rather than the subquery text.
        sb.append("EXISTS(`").append(table.getVTable().getName()).append("`)");
    }

    @Override
    public boolean equals(Object o) {
        // Identity equality: two EXISTS nodes are equal only if they are the same object, even
        // over the same table.
        return o == this;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    @Override
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);
    }
}
