/*
 * Truncates a timestamp to a unit named by the first argument and returns the result either as
 * text or as an Instant. The unit text is passed as it stands to TimestampParser. A null timestamp
 * short-circuits before the unit is used.
 */
package io.lornelix.tree.func;

import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncDate;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;
import io.lornelix.util.TimestampParser;

import java.time.Instant;

public class Date_trunc extends FuncDate {
    @Override
    public SQL.Type getType() {
        return SQL.Type.STRING;
    }

    @Override
    public void getSource(StringBuilder sb, Tree.SourceGeneration generation) {
        sb.append(getName());
        sb.append('(');
        // The unit is printed lower-cased, so a literal 'MONTH' appears as 'month' in the
        // generated source.
        ops[0].getSourceLowerCase(sb, generation.getFromtableName());
        sb.append(',');
        ops[1].getSource(sb, generation);
        sb.append(')');
    }

    @Override
    public Str evalStr(Line line) {
        String truncation = ops[0].evalStr(line).toString();
        Instant t = ops[1].evalTimestamp(line);
        if (Constants.isNullValue(t)) {
            return Constants.NULL_STR;
        }
        return TimestampParser.trunc(t, truncation);
    }

    @Override
    public Instant evalTimestamp(Line line) {
        String truncation = ops[0].evalStr(line).toString();
        Instant t = ops[1].evalTimestamp(line);
        if (Constants.isNullValue(t)) {
            // Hands back the null instant it received rather than the shared constant.
            return t;
        }
        return TimestampParser.truncToInstant(t, truncation);
    }

    @Override
    public void visit(ConverterVisitor visitor) {
    	visitor.visit(this);
    }    
}
