/*
 * Helpers for the func tests: f puts operands on a FuncTree, n, d, s and nul make constant leaves,
 * and str evaluates a tree to text.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.FuncTree;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;
import io.lornelix.tree.ValNull;
import io.lornelix.tree.ValNum;
import io.lornelix.tree.ValStr;

/** Builds function trees on constants for the tests. */
final class F {
    private F() {
    }

    /**
     * Assigns the varargs array itself to ops and returns func typed as T, so callers keep the
     * concrete class, as in Rand a = f(new Rand(), ...).
     */
    static <T extends FuncTree> T f(T func, Tree... ops) {
        func.ops = ops;
        return func;
    }

    static Tree n(long v) {
        return new ValNum(v, SQL.Type.LONG);
    }

    static Tree d(double v) {
        return new ValNum(v, SQL.Type.DOUBLE);
    }

    static Tree s(String v) {
        return new ValStr(v);
    }

    static Tree nul() {
        return new ValNull();
    }

    /**
     * Evaluates with a null line, as the tests do throughout.
     */
    static String str(Tree t) {
        return t.evalStr(null).toString();
    }
}
