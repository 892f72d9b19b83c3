/*
 * Truncates a timestamp like its parent, but takes the timestamp first and an optional unit
 * second, defaulting to MONTH. Short unit codes are mapped to the names TimestampParser takes
 * before truncating. Any failure returns the string or instant null value. The STRING type is
 * inherited.
 */
package io.lornelix.tree.func;

import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.Line;
import io.lornelix.util.TimestampParser;

import java.time.Instant;

public class Trunc extends Date_trunc
{

    @Override
    public Str evalStr(Line line)
    {
        try {
            Instant t = ops[0].evalTimestamp(line);
            if (Constants.isNullValue(t)) {
                return Constants.NULL_STR;
            } else {
                String fmt = "MONTH";
                if (ops.length > 1) {
                    fmt = ops[1].evalStr(line).toString();
                }
                fmt = convertFormat(fmt);
                return TimestampParser.trunc(t, fmt);
            }
        } catch (Exception exc) {
        }
        return Constants.NULL_STR;
    }

    @Override
    public Instant evalTimestamp(Line line)
    {
        try {
            Instant t = ops[0].evalTimestamp(line);
            if (Constants.isNullValue(t)) {
                // A null timestamp is passed back unchanged, and the unit is never evaluated.
                return t;
            } else {
                String fmt = "MONTH";
                if (ops.length > 1) {
                    fmt = ops[1].evalStr(line).toString();
                }
                fmt = convertFormat(fmt);
                return TimestampParser.truncToInstant(t, fmt);
            }
        } catch (Exception exc) {
        }
        return Constants.NULL_INSTANT;
    }

    private String convertFormat(String fmt)
    {
        // Matching is exact and case-sensitive: "MM" becomes MONTH, "Q" QUARTER and "YY" YEAR,
        // while "mm" or any other text goes through as written.
        if ("MON".equals(fmt) || "MM".equals(fmt)) {
            return "MONTH";
        } else if ("Q".equals(fmt)) {
            return "QUARTER";
        } else if ("YYYY".equals(fmt) || "YY".equals(fmt)) {
            return "YEAR";
        } else {
            return fmt;
        }
    }

    @Override
    public void visit(ConverterVisitor visitor)
    {
        visitor.visit(this);
    }
}
