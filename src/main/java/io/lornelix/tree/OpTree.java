/*
 * Base for operator nodes. It holds up to three operands and supplies the shared tree work: type
 * resolution, child listing, source text, deep cloning, pruning, and wrapping of non-aggregate
 * operands for grouped selects. The comparison coercion in castOperands runs only for OpBool
 * nodes, from implicitCast. That step first folds constant operands toward the type of the other
 * operand, then sets type, which getType and getFieldType report from then on.
 */
package io.lornelix.tree;

import io.lornelix.Field;

import java.util.ArrayList;
import java.util.List;

/**
 * Operator node with up to three operands. type is the type the operator works on; when unset,
 * the type of the first operand.
 */
public abstract class OpTree extends Tree {
    public Tree op1;
    public Tree op2;
    public Tree op3;
    public SQL.Type type;

    public abstract String getName();

    public Tree getOperand1() {
        return op1;
    }

    public Tree getOperand2() {
        return op2;
    }

    public Tree getOperand3() {
        return op3;
    }

    @Override
    public SQL.Type getType() {
        if (type != null) {
            return type;
        }
        // With no explicit type and no operand, the node counts as LONG.
        return op1 != null ? op1.getType() : SQL.Type.LONG;
    }

    @Override
    public Field.Type getFieldType() {
        SQL.Type t = getType();
        // Keeps the finer field type of op1 (DATE rather than a bare LONG, say) when it has the
        // same SQL type as the node.
        if (op1 != null && op1.getType() == t) {
            return op1.getFieldType();
        }
        return toFieldType(t);
    }

    @Override
    public List<Tree> getChildren() {
        // Null operands are left out, so getSource and visitors only see the operands that are
        // set.
        List<Tree> list = new ArrayList<>(3);
        if (op1 != null) list.add(op1);
        if (op2 != null) list.add(op2);
        if (op3 != null) list.add(op3);
        return list;
    }

    /** Writes NAME(op1, op2, op3). */
    @Override
    public void getSource(StringBuilder sb, SourceGeneration generation) {
        sb.append(getName());
        sb.append('(');
        boolean first = true;
        for (Tree t : getChildren()) {
            if (!first) {
                sb.append(',');
            }
            first = false;
            t.getSource(sb, generation);
        }
        sb.append(')');
    }

    @Override
    public Object clone() {
        // Deep copy: each operand is cloned as well, so a clone can be changed without touching
        // the original tree.
        OpTree t = (OpTree) super.clone();
        if (op1 != null) t.op1 = (Tree) op1.clone();
        if (op2 != null) t.op2 = (Tree) op2.clone();
        if (op3 != null) t.op3 = (Tree) op3.clone();
        return t;
    }

    @Override
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public Tree pruneEmptyReferences() {
        if (op1 != null) op1 = op1.pruneEmptyReferences();
        if (op2 != null) op2 = op2.pruneEmptyReferences();
        if (op3 != null) op3 = op3.pruneEmptyReferences();
        // The node itself is dropped, as null, only when all of its operands were pruned away.
        return op1 == null && op2 == null && op3 == null ? null : this;
    }

    @Override
    public Tree fixNonAggregate(String tableName, java.util.Map<String, io.lornelix.tree.parsers.HAggregatesData> aggregates) {
        op1 = fixOperand(op1, tableName, aggregates);
        op2 = fixOperand(op2, tableName, aggregates);
        op3 = fixOperand(op3, tableName, aggregates);
        // Operands are rewritten in place. Returning null tells fixOperand to keep this node.
        return null;
    }

    /**
     * An operand with no aggregate and not constant is wrapped in a FIX aggregate, so that it is
     * read from the results of the group.
     */
    static Tree fixOperand(Tree op, String tableName, java.util.Map<String, io.lornelix.tree.parsers.HAggregatesData> aggregates) {
        // Null and constant operands stay as they are. An operand holding an aggregate is fixed
        // recursively. An operand with no column reference (hasRefTree false) is also kept.
        if (op == null || op.isConstant()) {
            return op;
        }
        if (op.hasAggregate()) {
            Tree t = op.fixNonAggregate(tableName, aggregates);
            return t != null ? t : op;
        }
        List<RefTree> refs = new ArrayList<>();
        if (!op.hasRefTree(refs)) {
            return op;
        }
        AggregateOp fix = new AggregateOp(AggregateOp.Funct.FIX);
        fix.op1 = op;
        fix.getAggregates(tableName, aggregates, true);
        return fix;
    }

    @Override
    public void implicitCast() {
        super.implicitCast();
        if (this instanceof OpBool) {
            castOperands();
        }
    }

    /**
     * Comparisons: a constant compared to an expression of another type is folded to the type of
     * the expression (a date given as text becomes a date); two numbers of different types are
     * compared as doubles.
     */
    protected void castOperands() {
        // Both op2 and op1 are cast before the types are compared. op2 is folded toward op1 first.
        // op3 follows op1.
        if (op1 == null || op2 == null) {
            return;
        }
        op2 = castConstant(op2, op1);
        op1 = castConstant(op1, op2);
        if (op3 != null) {
            op3 = castConstant(op3, op1);
        }
        SQL.Type t1 = op1.getType();
        SQL.Type t2 = op2.getType();
        if (t1 == t2) {
            type = t1;
        } else if (t1 != SQL.Type.STRING && t2 != SQL.Type.STRING) {
            type = SQL.Type.DOUBLE;
        } else if (type == null) {
            type = t1;
        }
    }

    static Tree castConstant(Tree constant, Tree other) {
        if (!(constant instanceof Constant) || other instanceof Constant || other.isConstant()) {
            return constant;
        }
        Field.Type target = other.getFieldType();
        Field.Type from = constant.getFieldType();
        // A NULL constant is never cast.
        if (target == null || target == from || constant instanceof ValNull) {
            return constant;
        }
        boolean targetNumber = other.getType() != SQL.Type.STRING;
        boolean fromNumber = constant.getType() != SQL.Type.STRING;
        // Text to a number, a number to text, and anything to a temporal or boolean type is cast.
        // An INT constant against a DOUBLE column stays as it is, since both are numbers.
        if (target == Field.Type.TIMESTAMP || target == Field.Type.DATE || target == Field.Type.BOOLEAN
                || (targetNumber && !fromNumber) || (!targetNumber && fromNumber)) {
            return Constant.cast((Constant) constant, target);
        }
        return constant;
    }
}
