package io.lornelix.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * SQL function node. The parser creates a function by name: the class io.lornelix.tree.func.Name
 * (first letter upper case), then sets its operands in ops.
 */
public abstract class FuncTree extends Tree {
    public Tree[] ops = new Tree[0];

    public Tree[] getOperands() {
        return ops;
    }

    /** The operand at i, null when there is none. */
    public Tree getOperand(int i) {
        return ops != null && i >= 0 && i < ops.length ? ops[i] : null;
    }

    public void setOperand(int i, Tree t) {
        ops[i] = t;
    }

    /** The function name, in lower case, as written in SQL. */
    public String getName() {
        return getClass().getSimpleName().toLowerCase();
    }

    /** True for a function that accepts an OVER clause. */
    public boolean isWindowFunction() {
        return false;
    }

    @Override
    public boolean isFunction() {
        return true;
    }

    @Override
    public List<Tree> getChildren() {
        List<Tree> list = new ArrayList<>(ops == null ? 0 : ops.length);
        if (ops != null) {
            for (Tree t : ops) {
                if (t != null) {
                    list.add(t);
                }
            }
        }
        return list;
    }

    /** Writes name(op0,op1...). */
    @Override
    public void getSource(StringBuilder sb, SourceGeneration generation) {
        sb.append(getName());
        sb.append('(');
        for (int n = 0; n < ops.length; n++) {
            if (n > 0) {
                sb.append(',');
            }
            if (ops[n] != null) {
                ops[n].getSource(sb, generation);
            }
        }
        sb.append(')');
    }

    @Override
    public Object clone() {
        FuncTree t = (FuncTree) super.clone();
        if (ops != null) {
            t.ops = new Tree[ops.length];
            for (int n = 0; n < ops.length; n++) {
                t.ops[n] = ops[n] != null ? (Tree) ops[n].clone() : null;
            }
        }
        return t;
    }

    @Override
    public Tree pruneEmptyReferences() {
        for (int n = 0; n < ops.length; n++) {
            if (ops[n] != null) {
                ops[n] = ops[n].pruneEmptyReferences();
            }
        }
        return this;
    }

    @Override
    public Tree fixNonAggregate(String tableName, java.util.Map<String, io.lornelix.tree.parsers.HAggregatesData> aggregates) {
        for (int n = 0; n < ops.length; n++) {
            ops[n] = OpTree.fixOperand(ops[n], tableName, aggregates);
        }
        return null;
    }

    @Override
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);
    }
}
