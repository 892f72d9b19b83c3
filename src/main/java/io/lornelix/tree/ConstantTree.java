/*
 * Wraps an expression and stores each of its four evaluations separately, so later calls reuse the
 * stored value instead of evaluating the wrapped tree again. Type, field type, children, source
 * and converter visits all go to the wrapped tree.
 */
package io.lornelix.tree;

import io.lornelix.Field;
import io.lornelix.collection.Str;

import java.time.Instant;
import java.util.Collections;
import java.util.List;

/**
 * A constant expression (1 + 2, UPPER('a')...) whose value is computed once, at the first
 * evaluation of each type.
 */
public class ConstantTree extends Tree {
    private Tree tree;
    /**
     * Longs and doubles have no spare "not computed" value, so a volatile flag is set after the
     * value is stored and read before it.
     */
    private volatile boolean hasLong;
    private long longValue;
    private volatile boolean hasDouble;
    private double doubleValue;
    private volatile Str strValue;
    private volatile Instant instantValue;

    public ConstantTree(Tree tree) {
        this.tree = tree;
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    public SQL.Type getType() {
        return tree.getType();
    }

    @Override
    public Field.Type getFieldType() {
        return tree.getFieldType();
    }

    @Override
    public long evalLong(Line line) {
        if (!hasLong) {
            // Computed from the line of the first call and returned for every later line.
            longValue = tree.evalLong(line);
            hasLong = true;
        }
        return longValue;
    }

    @Override
    public double evalDouble(Line line) {
        if (!hasDouble) {
            doubleValue = tree.evalDouble(line);
            hasDouble = true;
        }
        return doubleValue;
    }

    @Override
    public Str evalStr(Line line) {
        // Reads the volatile field once into a local; null means not yet computed, so while the
        // wrapped tree gives null it is asked again on each call.
        Str s = strValue;
        if (s == null) {
            strValue = s = tree.evalStr(line);
        }
        return s;
    }

    @Override
    public Instant evalTimestamp(Line line) {
        Instant t = instantValue;
        if (t == null) {
            instantValue = t = tree.evalTimestamp(line);
        }
        return t;
    }

    @Override
    public List<Tree> getChildren() {
        return Collections.singletonList(tree);
    }

    @Override
    public void getSource(StringBuilder sb, SourceGeneration generation) {
        tree.getSource(sb, generation);
    }

    @Override
    public void getSourceLowerCase(StringBuilder sb, String fromtableName) {
        tree.getSourceLowerCase(sb, fromtableName);
    }

    @Override
    public Object clone() {
        ConstantTree t = (ConstantTree) super.clone();
        // Gives the copy its own wrapped tree so the two wrappers share no nodes.
        t.tree = (Tree) tree.clone();
        return t;
    }

    @Override
    public boolean isFunction() {
        return tree.isFunction();
    }

    @Override
    public void visit(ConverterVisitor visitor) {
        tree.visit(visitor);
    }
}
