/*
 * Maps an aggregate name, its DISTINCT flag and its operand to an AggregateOp, or for AVG to a
 * division of two of them. Names are matched in upper case, and any other name is rejected with
 * the name as written.
 */
package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;

import io.lornelix.Field;
import io.lornelix.tree.AggregateOp;
import io.lornelix.tree.ArithDiv;
import io.lornelix.tree.OpCast;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;

/**
 * Turns an aggregate call into its tree: COUNT, COUNT(DISTINCT), SUM, MIN, MAX, FIX, and AVG as
 * CAST(SUM(x) AS DOUBLE) / COUNT(x), so that an index gives it from its SUM and COUNT.
 */
public final class ParseAggregate {

    private ParseAggregate() {
    }

    public static Tree handleAggregate(SQL sql, String name, boolean isDistinct, Tree operand) throws StandardException {
        String agg = name.toUpperCase();
        // COUNT(*) arrives as the whole name and gets no operand.
        if ("COUNT(*)".equals(agg)) {
            return new AggregateOp(AggregateOp.Funct.COUNT);
        }
        // DISTINCT is accepted only with COUNT, where it selects the DISTINCT function instead of
        // COUNT.
        if (isDistinct && !"COUNT".equals(agg)) {
            throw new StandardException("DISTINCT is only supported in COUNT, not in " + agg);
        }
        switch (agg) {
            case "COUNT":
                return aggregate(isDistinct ? AggregateOp.Funct.DISTINCT : AggregateOp.Funct.COUNT, operand);
            case "SUM":
                return aggregate(AggregateOp.Funct.SUM, operand);
            case "MIN":
                return aggregate(AggregateOp.Funct.MIN, operand);
            case "MAX":
                return aggregate(AggregateOp.Funct.MAX, operand);
            case "FIX":
                return aggregate(AggregateOp.Funct.FIX, operand);
            case "AVG":
                if (operand == null) {
                    throw new StandardException("AVG needs an argument");
                }
                // AVG(x) becomes CAST(SUM(x) AS DOUBLE) / COUNT(x), with the sum cast to DOUBLE
                // before the division.
                OpCast sum = new OpCast(aggregate(AggregateOp.Funct.SUM, operand), Field.Type.DOUBLE, false);
                // COUNT gets a clone of the operand, so the two aggregates do not share one
                // subtree.
                return new ArithDiv(sum, aggregate(AggregateOp.Funct.COUNT, (Tree) operand.clone()), true);
            default:
                throw new StandardException("Unsupported aggregate " + name);
        }
    }

    /**
     * Sets the operand as given; a null operand leaves op1 null.
     */
    private static AggregateOp aggregate(AggregateOp.Funct f, Tree operand) {
        AggregateOp op = new AggregateOp(f);
        op.op1 = operand;
        return op;
    }
}
