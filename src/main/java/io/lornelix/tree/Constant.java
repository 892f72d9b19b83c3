/*
 * Base for literal nodes, which report themselves constant and have no children. Each subclass
 * converts its value through the five castTo methods. The static cast uses them to fold a constant
 * into a new literal node of a target field type.
 */
package io.lornelix.tree;

import io.lornelix.Field;
import io.lornelix.collection.Str;
import io.lornelix.conf.ConfPreviewOptions;

import java.time.Instant;
import java.util.Collections;
import java.util.List;

/**
 *  Constant expression tree node.
 */
public abstract class Constant extends Tree {

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    public List<Tree> getChildren() {
        return Collections.emptyList();
    }

    public static Constant cast(Constant c, Field.Type type) {
        // A null literal becomes a CastedValNull of the target type. If the preview option
        // CASTED_VAL_NULL_DISABLED is set, the untyped ValNull is returned unchanged.
        if (c instanceof ValNull)
            return ConfPreviewOptions.CASTED_VAL_NULL_DISABLED.getBoolean() ? c : new CastedValNull(type);
        else
            switch (type) {
                case STRING:
                    return new ValStr(c.castToString());
                case TINYINT:
                case SMALLINT:
                case INT:
                case BIGINT:
                    // All integer widths share one long-valued node, e.g. a cast to TINYINT yields
                    // ValNum(castToLong(), LONG) with no narrowing here.
                    return new ValNum(c.castToLong(), SQL.Type.LONG);
                case FLOAT:
                case DOUBLE:
                    return new ValNum(c.castToDouble(), SQL.Type.DOUBLE);
                case TIMESTAMP:
                    // The boolean flag tells a timestamp (true) from a date (false), both in
                    // castToInstant and in ValInstant.
                    return new ValInstant(c.castToInstant(true), true);
                case DATE:
                    return new ValInstant(c.castToInstant(false), false);
                case BOOLEAN:
                    return new ValBoolean(c.castToBoolean());
                default:
                    // Types not listed above return the original constant uncast.
                    return c;
            }
    }
    public abstract Str castToString();

    public abstract long castToLong();

    public abstract double castToDouble();

    public abstract Instant castToInstant(boolean isDateTime);

    public abstract boolean castToBoolean();
}
