/*
 * Holds one string literal of an expression tree. It keeps both the raw String and its Str
 * wrapper, so each cast parses the raw text while evaluation returns the wrapper. Numeric and
 * timestamp casts never throw: text that fails to parse yields Long.MIN_VALUE, NaN or
 * Constants.NULL_INSTANT, which the rest of the tree treats as null. getSource prints the value as
 * a quoted, escaped SQL literal, or as the bare word NULL when the wrapper counts as null.
 */
package io.lornelix.tree;

import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.util.TimestampParser;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.apache.hadoop.hive.ql.parse.BaseSemanticAnalyzer;

public class ValStr extends Constant {
    public static final Str NULL = new Str("NULL");
    public static final String NULL_STRING = NULL.toString();
    public static final Str EMPTY = new Str("");
    public static final Str STR_NULL_LONG = new Str(String.valueOf(Long.MIN_VALUE));
    public static final Str STR_NULL_DOUBLE = new Str(String.valueOf(Double.NaN));
    private Str str;
    private String strValue;

    /**
     * Leaves both fields null until setStr is called.
     */
    public ValStr() {
    }

    public ValStr(Str s) {
        strValue = s.toString();
        str = s;
    }

    public ValStr(String strValue) {
        this.strValue = strValue;
        str = new Str(strValue);
    }

    /**
     * Replaces both fields together so the raw text and the wrapper never disagree.
     */
    public void setStr(String strValue) {
        this.strValue = strValue;
        str = new Str(strValue);
    }

    public String getValue() {
        return strValue;
    }

    @Override
    public SQL.Type getType() {
        return SQL.Type.STRING;
    }

    @Override
    public Str evalStr(Line line) {
        return str;
    }

    @Override
    public long evalLong(Line line) {
        return castToLong();
    }

    @Override
    public double evalDouble(Line line) {
        return castToDouble();
    }

    @Override
    public Instant evalTimestamp(Line line) {
        return castToInstant(true);
    }
    
    @Override
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public void getSource(StringBuilder sb, Tree.SourceGeneration generation) {
        if (Constants.isNullValue(str)) {
            sb.append("NULL");
        } else {
            sb.append('\'');
            // Hive's escapeSQLString escapes characters such as quotes so the text stays a single
            // literal between the quotes.
            sb.append(BaseSemanticAnalyzer.escapeSQLString(str.toString()));
            sb.append('\'');
        }
    }

    @Override
    public void getSourceLowerCase(StringBuilder sb, String fromtableName) {
        if (Constants.isNullValue(str)) {
            sb.append("NULL");
        } else {
            sb.append('\'');
            // Lower-cases the text before escaping, so 'ABC' is emitted as 'abc'; the table name
            // argument is not used.
            sb.append(BaseSemanticAnalyzer.escapeSQLString(str.toString().toLowerCase()));
            sb.append('\'');
        }
    }

    @Override
    public Str castToString() {
        return str;
    }

    @Override
    public long castToLong() {
        try {
            // Parsing is strict: "12" gives 12, but " 12" or "1.5" fall through to Long.MIN_VALUE.
            return Long.parseLong(strValue);
        } catch (NumberFormatException ignored) {
        }
        return Long.MIN_VALUE;
    }

    @Override
    public double castToDouble() {
        try {
            return Double.parseDouble(strValue);
        } catch (NumberFormatException ignored) {
        }
        return Double.NaN;
    }

    @Override
    public Instant castToInstant(boolean isDateTime) {
        try {
            Instant t = TimestampParser.turnToInstant(strValue);
            // A date cast, with isDateTime false, truncates to the start of the day; any parse
            // failure is swallowed and yields the null instant.
            return isDateTime ? t : TimestampParser.truncatedTo(t, ChronoUnit.DAYS);
        } catch (Exception exc) {
        }
        return Constants.NULL_INSTANT;
    }

    @Override
    public boolean castToBoolean() {
        // Only "true" in any letter case gives true; "1" or "yes" give false.
        return Boolean.parseBoolean(strValue);
    }
}
