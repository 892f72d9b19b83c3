/*
 * Holds the OVER clause of a window function: partition columns, and order columns with one
 * direction flag each, on top of the name and operands the parent tree keeps. The clause columns
 * join the children so walks over the tree reach them. getSource writes the clause back as SQL
 * text after the parent's text. clone copies both lists, each of their trees and the flags, so a
 * copy can be changed on its own.
 */
package io.lornelix.tree.func.delegation;

import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.Tree;

import java.util.ArrayList;
import java.util.List;

/**
 * Window function: name(operands) OVER (PARTITION BY ... ORDER BY ...). It is always delegated.
 */
public abstract class WindowFunctionTree extends DelegationTree {
    private List<Tree> partitionByColumns = new ArrayList<>();
    private List<Tree> orderByColumns = new ArrayList<>();
    /** By order column, true for ascending. */
    private boolean[] orderByDirection = new boolean[0];

    @Override
    public boolean isWindowFunction() {
        return true;
    }

    public List<Tree> getPartitionByColumns() {
        return partitionByColumns;
    }

    /**
     * Keeps the given list itself, not a copy; the empty default writes no PARTITION BY.
     */
    public void setPartitionByColumns(List<Tree> partitionByColumns) {
        this.partitionByColumns = partitionByColumns;
    }

    public List<Tree> getOrderByColumns() {
        return orderByColumns;
    }

    public boolean[] getOrderByDirection() {
        return orderByDirection;
    }

    /**
     * The flags are read by index alongside the columns, so the array needs at least one entry per
     * order column; true writes ASC and false writes DESC.
     */
    public void setOrderBy(List<Tree> orderByColumns, boolean[] orderByDirection) {
        this.orderByColumns = orderByColumns;
        this.orderByDirection = orderByDirection;
    }

    /**
     * Adds the partition columns, then the order columns, after the children the parent returns,
     * so a visitor also reaches the trees of the OVER clause.
     */
    @Override
    public List<Tree> getChildren() {
        List<Tree> list = super.getChildren();
        list.addAll(partitionByColumns);
        list.addAll(orderByColumns);
        return list;
    }

    /**
     * For partition a, b and order c descending, it appends " OVER (PARTITION BY a,b ORDER BY c
     * DESC)"; with both lists empty it gives " OVER ()".
     */
    @Override
    public void getSource(StringBuilder sb, SourceGeneration generation) {
        super.getSource(sb, generation);
        sb.append(" OVER (");
        if (!partitionByColumns.isEmpty()) {
            sb.append("PARTITION BY ");
            for (int i = 0; i < partitionByColumns.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                partitionByColumns.get(i).getSource(sb, generation);
            }
        }
        if (!orderByColumns.isEmpty()) {
            // The space is written only when both parts are present.
            if (!partitionByColumns.isEmpty()) {
                sb.append(' ');
            }
            sb.append("ORDER BY ");
            for (int i = 0; i < orderByColumns.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                orderByColumns.get(i).getSource(sb, generation);
                sb.append(orderByDirection[i] ? " ASC" : " DESC");
            }
        }
        sb.append(')');
    }

    @Override
    public Object clone() {
        WindowFunctionTree t = (WindowFunctionTree) super.clone();
        t.partitionByColumns = cloneAll(partitionByColumns);
        t.orderByColumns = cloneAll(orderByColumns);
        // The flags are copied too, so setOrderBy on either tree leaves the other's lists and
        // flags untouched.
        t.orderByDirection = orderByDirection.clone();
        return t;
    }

    /**
     * Clones each tree, so the copy shares no subtree with this one.
     */
    private static List<Tree> cloneAll(List<Tree> list) {
        List<Tree> copy = new ArrayList<>(list.size());
        for (Tree t : list) {
            copy.add((Tree) t.clone());
        }
        return copy;
    }

    /**
     * Passes this tree, typed as WindowFunctionTree, to the visitor.
     */
    @Override
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);
    }
}
