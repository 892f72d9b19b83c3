package io.lornelix.tree.func.delegation;

import io.lornelix.collection.Str;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;

import java.time.Instant;

/**
 * Function that only the external database of the table computes: a query using it is delegated
 * (pushed down) whole, and evaluating it here is an error.
 */
public abstract class DelegationTree extends FuncTree {

    @Override
    public boolean hasToBeDelegated() {
        return true;
    }

    @Override
    public boolean isConstant() {
        return false;
    }

    @Override
    public boolean isCachable() {
        return false;
    }

    /** The name given in error messages. */
    public String getErrorName() {
        return getName().toUpperCase();
    }

    private UnsupportedOperationException notLocal() {
        return new UnsupportedOperationException("Function " + getErrorName() + " can only be computed by the external database of the table");
    }

    @Override
    public long evalLong(Line line) {
        throw notLocal();
    }

    @Override
    public double evalDouble(Line line) {
        throw notLocal();
    }

    @Override
    public Str evalStr(Line line) {
        throw notLocal();
    }

    @Override
    public Instant evalTimestamp(Line line) {
        throw notLocal();
    }
}
