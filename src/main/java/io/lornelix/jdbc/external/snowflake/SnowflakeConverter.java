/*
 * Translates a parsed expression tree into Snowflake SQL text by visiting each node and appending
 * to the builder sb inherited from HiveConverter. Each overload writes one function's Snowflake
 * form and recurses into its operands with visit(this), so the order of the appends is the order
 * of the generated text. Several overloads delegate: Ceiling and Random are re-dispatched to the
 * Ceil and Rand forms, Coalesce and Nvl share coalesce, Pmod uses positiveMod, and every date-part
 * function goes through extractDateOrTimestamp. The prefixFieldName and suffixFieldName hooks wrap
 * TIMESTAMP columns as (column::timestamp), and formatDate rewrites minute patterns for Hive
 * format strings.
 */
package io.lornelix.jdbc.external.snowflake;

import io.lornelix.Field;
import io.lornelix.collection.Constants;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalTable;
import io.lornelix.jdbc.external.SimpleDateFormatConverter;
import io.lornelix.jdbc.external.hive.HiveConverter;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.OpCast;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;
import io.lornelix.tree.ValNum;
import io.lornelix.tree.func.Add_months;
import io.lornelix.tree.func.Ceil;
import io.lornelix.tree.func.Ceiling;
import io.lornelix.tree.func.Coalesce;
import io.lornelix.tree.func.Concat_ws;
import io.lornelix.tree.func.Date_add;
import io.lornelix.tree.func.Date_format;
import io.lornelix.tree.func.Date_sub;
import io.lornelix.tree.func.Date_trunc;
import io.lornelix.tree.func.Datediff;
import io.lornelix.tree.func.Day;
import io.lornelix.tree.func.Dayofmonth;
import io.lornelix.tree.func.Dayofweek;
import io.lornelix.tree.func.Dayofyear;
import io.lornelix.tree.func.Floor;
import io.lornelix.tree.func.From_unixtime;
import io.lornelix.tree.func.Hex;
import io.lornelix.tree.func.Hour;
import io.lornelix.tree.func.If;
import io.lornelix.tree.func.Instr;
import io.lornelix.tree.func.Isnotnull;
import io.lornelix.tree.func.Isnull;
import io.lornelix.tree.func.Last_day;
import io.lornelix.tree.func.Ln;
import io.lornelix.tree.func.Locate;
import io.lornelix.tree.func.Log;
import io.lornelix.tree.func.Log10;
import io.lornelix.tree.func.Minus;
import io.lornelix.tree.func.Minute;
import io.lornelix.tree.func.Month;
import io.lornelix.tree.func.Months_between;
import io.lornelix.tree.func.Nvl;
import io.lornelix.tree.func.Percentile;
import io.lornelix.tree.func.Percentile_approx;
import io.lornelix.tree.func.Pmod;
import io.lornelix.tree.func.Quarter;
import io.lornelix.tree.func.Rand;
import io.lornelix.tree.func.Random;
import io.lornelix.tree.func.Regexp_extract;
import io.lornelix.tree.func.Regexp_replace;
import io.lornelix.tree.func.Round;
import io.lornelix.tree.func.Second;
import io.lornelix.tree.func.Split;
import io.lornelix.tree.func.Trunc;
import io.lornelix.tree.func.Unhex;
import io.lornelix.tree.func.Unix_timestamp;
import io.lornelix.tree.func.Weekofyear;
import io.lornelix.tree.func.Year;

import java.sql.Types;

/**
 * Converter to Snowflake from Hive syntax
 *
 */
public class SnowflakeConverter extends HiveConverter {

    /**
     * Minutes are written as mi, the same token formatDate produces from a Hive mm. It is used by
     * From_unixtime when no format operand is given.
     */
    private static final String SF_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mi:ss";

    public SnowflakeConverter(Dialect dialect, ExternalTable table) {
        super(dialect, table);
    }

    /**
     * Fallback for node types with no more specific overload here. Unlike most visit methods in
     * this class it returns true and appends nothing itself.
     */
    @Override
    public boolean visit(Tree tree) {
        return true;
    }

    @Override
    public boolean visit(Concat_ws t) {
        Tree[] ops = t.getOperands();
        sb.append("CONCAT_WS(");

        // The first operand is the separator and is visited without a null check. Later null
        // operands are skipped along with their comma, so [sep, a, null, b] becomes CONCAT_WS(sep,
        // a, b).
        ops[0].visit(this);

        for (int i = 1; i < ops.length; i++) {
            Tree o = ops[i];
            if (o != null) {
                sb.append(", ");
                o.visit(this);
            }
        }
        sb.append(")");

        return false;
    }

    @Override
    public boolean visit(If t) {
        Tree[] ops = t.getOperands();

        // Each operand is parenthesised so that operator precedence inside it cannot leak into the
        // CASE.
        sb.append("CASE WHEN (");
        ops[0].visit(this);

        sb.append(") THEN (");
        ops[1].visit(this);

        // Without a third operand no ELSE is written, so the CASE yields NULL when the condition
        // fails.
        if (ops[2] != null) {
            sb.append(") ELSE (");
            ops[2].visit(this);
        }
        sb.append(") END");

        return false;
    }

    /**
     * Converts the seconds to a timestamp and formats it with TO_CHAR.
     * The format is used only when exactly two operands are given, otherwise the default
     * date time format is used.
     */
    @Override
    public boolean visit(From_unixtime t) {
        Tree[] ops = t.getOperands();

        // A single operand falls back to SF_DATE_TIME_FORMAT. Any count other than two also takes
        // that path and ignores the extra operands.
        boolean hasFormat = ops.length == 2;
        sb.append("TO_CHAR(TO_TIMESTAMP(");
        ops[0].visit(this);
        sb.append("), ");

        if (hasFormat) {
            sb.append("'").append(formatDate(ops[1])).append("'");
        } else {
            sb.append("'").append(SF_DATE_TIME_FORMAT).append("'");
        }

        sb.append(")");
        return false;
    }

    /**
     * The result of ADD_MONTHS is cast to DATE and formatted with TO_CHAR,
     * using the third operand as the format if given, otherwise 'yyyy-MM-dd'.
     */
    @Override
    public boolean visit(Add_months t) {
        Tree[] ops = t.getOperands();

        boolean hasFormat = ops.length == 3;
        sb.append("TO_CHAR(CAST(ADD_MONTHS(");
        // The date operand goes through castDateAsTimestamp before ADD_MONTHS, and the result is
        // cast back to DATE.
        castDateAsTimestamp(ops[0]);
        sb.append(", ");
        ops[1].visit(this);
        sb.append(") AS DATE), ");
        if (hasFormat) {
            // Unlike From_unixtime, the format operand is emitted as an expression, so formatDate
            // does not rewrite its mm into mi.
            ops[2].visit(this);
        } else {
            sb.append(" 'yyyy-MM-dd'");
        }
        sb.append(")");

        return false;
    }

    @Override
    public boolean visit(Log10 tree) {
        Tree[] ops = tree.getOperands();
        // The base is written first, so log10(x) becomes LOG(10, x).
        sb.append("LOG(10, ");
        ops[0].visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Log t) {
        Tree[] ops = t.getOperands();
        // The operand order is kept, so the first operand is the base and the second is the value.
        sb.append("LOG(");
        ops[0].visit(this);
        sb.append(", ");
        ops[1].visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Ln t) {
        Tree[] ops = t.getOperands();
        sb.append("LN(");
        ops[0].visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Ceil t) {
        Tree[] operands = t.getOperands();
        // The cast keeps the result an integer type, so ceil(2.1) becomes CAST(CEIL(2.1) AS
        // BIGINT) and yields 3.
        sb.append("CAST(CEIL(");
        operands[0].visit(this);
        sb.append(") AS BIGINT)");
        return false;
    }

    @Override
    public boolean visit(Ceiling t) {
        // The cast selects the visit(Ceil) overload at compile time. Calling visit(t) with the
        // Ceiling type would call this same method again without end.
        return visit((Ceil) t);
    }

    /**
     * Double values without a fractional part are wrapped in a cast to DOUBLE,
     * so that they are not treated as integers on the Snowflake side.
     */
    @Override
    public boolean visit(ValNum v) {
        // Doubles equal to their own floor are cast. For example, 3.0 becomes CAST(3.0 AS DOUBLE),
        // while 2.5 is written as 2.5.
        if (v.getType() == SQL.Type.DOUBLE) {
            double val = v.evalDouble(null);
            // Constants.isNullValue marks a sentinel that stands for SQL NULL, so it is written as
            // the keyword instead of a number.
            if (Constants.isNullValue(val)) {
                sb.append("NULL");
                return false;
            }

            boolean needCast = Double.compare(val, Math.floor(val)) == 0;
            if (needCast) {
                sb.append("CAST(");
            }

            sb.append(val);

            if (needCast) {
                sb.append(" AS DOUBLE)");
            }
        } else {
            // Non-double values are read as long and written without a cast.
            long val = v.evalLong(null);
            if (Constants.isNullValue(val)) {
                sb.append("NULL");
                return false;
            }
            sb.append(val);
        }

        return false;
    }

    @Override
    public boolean visit(Date_add t) {
        Tree[] ops = t.getOperands();

        // Snowflake's DATEADD takes the unit, then the amount, then the date, so the operands are
        // swapped. date_add(d, 3) becomes CAST (DATEADD(day, 3, d) AS DATE).
        sb.append("CAST (DATEADD(day, ");
        ops[1].visit(this);
        sb.append(", ");
        ops[0].visit(this);
        sb.append(") AS DATE)");
        return false;
    }

    @Override
    public boolean visit(Date_sub t) {
        Tree[] ops = t.getOperands();

        // The amount is negated inside parentheses, so an expression such as n + 1 is negated as a
        // whole: -(n + 1).
        sb.append("CAST (DATEADD(day, -(");
        ops[1].visit(this);
        sb.append("), ");
        ops[0].visit(this);
        sb.append(") AS DATE)");
        return false;
    }

    @Override
    public boolean visit(Date_trunc t) {
        Tree[] ops = t.getOperands();

        // The unit comes first and the value second, with the value passed through castFieldAs as
        // TIMESTAMP.
        sb.append("DATE_TRUNC(");
        ops[0].visit(this);
        sb.append(", ");
        castFieldAs(ops[1], "TIMESTAMP");
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Trunc tree) {
        Tree[] ops = tree.getOperands();

        // The value comes first here and the unit second, which is the reverse of Date_trunc.
        sb.append("TRUNC(");

        castFieldAs(ops[0], "TIMESTAMP");
        sb.append(", ");
        ops[1].visit(this);

        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Year t) {
        // The date-only parts pass false so their operand is cast to DATE. HOUR, MINUTE and SECOND
        // pass true because they need the time of day.
        return extractDateOrTimestamp("YEAR", t, false);
    }

    @Override
    public boolean visit(Month t) {
        return extractDateOrTimestamp("MONTH", t, false);
    }

    @Override
    public boolean visit(Day t) {
        return extractDateOrTimestamp("DAY", t, false);
    }

    @Override
    public boolean visit(Dayofmonth t) {
        return extractDateOrTimestamp("DAYOFMONTH", t, false);
    }

    @Override
    public boolean visit(Dayofweek t) {
        return extractDateOrTimestamp("DAYOFWEEK", t, false);
    }

    @Override
    public boolean visit(Dayofyear t) {
        return extractDateOrTimestamp("DAYOFYEAR", t, false);
    }

    @Override
    public boolean visit(Quarter t) {
        return extractDateOrTimestamp("QUARTER", t, false);
    }

    @Override
    public boolean visit(Weekofyear t) {
        return extractDateOrTimestamp("WEEKOFYEAR", t, false);
    }

    @Override
    public boolean visit(Hour t) {
        return extractDateOrTimestamp("HOUR", t, true);
    }

    @Override
    public boolean visit(Minute t) {
        return extractDateOrTimestamp("MINUTE", t, true);
    }

    @Override
    public boolean visit(Second t) {
        return extractDateOrTimestamp("SECOND", t, true);
    }

    @Override
    protected boolean extractDateOrTimestamp(String functionName, FuncTree t, boolean asTimestamp) {
        Tree[] ops = t.getOperands();

        // Writes FUNCTIONNAME( followed by the operand through castFieldAs with DATE or TIMESTAMP,
        // then the closing parenthesis. Only the first operand is used.
        sb.append(functionName).append("(");

        if (asTimestamp) {
            castFieldAs(ops[0], "TIMESTAMP");
        } else {
            castFieldAs(ops[0], "DATE");
        }
        sb.append(")");

        return false;
    }

    @Override
    public boolean visit(Date_format t) {
        // The format converter is tried first. When it returns true the node counts as written and
        // nothing else is appended.
        boolean convert = new SimpleDateFormatConverter(this).convert(t);
        if (convert) {
            return false;
        }

        Tree[] ops = t.getOperands();
        // Otherwise TO_CHAR is used with the value as TIMESTAMP and the format literal passed
        // through formatDate.
        sb.append("TO_CHAR(");
        castFieldAs(ops[0], "TIMESTAMP");
        sb.append(", '");
        sb.append(formatDate(ops[1]));
        sb.append("')");
        return false;
    }

    @Override
    public boolean visit(Datediff t) {
        Tree[] ops = t.getOperands();
        // Hive's datediff(end, start) counts end minus start, while Snowflake's DATEDIFF takes the
        // start before the end, so the operands are swapped. Ten days between them yields 10 in
        // both forms.
        sb.append("DATEDIFF(day, ");
        ops[1].visit(this);
        sb.append(", ");
        ops[0].visit(this);
        sb.append(")");

        return false;
    }

    @Override
    public boolean visit(Months_between t) {
        Tree[] ops = t.getOperands();
        // DATEDIFF with the month unit counts month boundaries as a whole number. It is cast to
        // DOUBLE so the result type is fractional like Hive's months_between, and the operands are
        // swapped as in Datediff.
        sb.append("CAST(");
        sb.append("DATEDIFF(month, ");
        ops[1].visit(this);
        sb.append(",");
        ops[0].visit(this);
        sb.append(")");
        sb.append("AS DOUBLE)");

        return false;
    }

    @Override
    public boolean visit(Instr t) {
        Tree[] ops = t.getOperands();

        // Hive's instr(str, substr) becomes POSITION(substr IN str), with the substring written
        // first.
        sb.append("POSITION( ");
        ops[1].visit(this);
        sb.append(" IN ");
        ops[0].visit(this);
        sb.append(")");
        return false;
    }

    @Override
    protected void prefixFieldName(Field f, StringBuilder sb) {
        // Opens the parenthesis that suffixFieldName closes for TIMESTAMP columns. The two hooks
        // must test the same condition or the parentheses will not balance.
        if (f.getJdbcColumnType() == Types.TIMESTAMP) {
            sb.append("(");
        }
    }

    @Override
    protected void suffixFieldName(Field f, StringBuilder sb) {
        if (f.getJdbcColumnType() == Types.TIMESTAMP) {
            // Completes the TIMESTAMP wrapping, so a column c is written as (c::timestamp).
            sb.append("::timestamp)");
        }
    }

    @Override
    public boolean visit(RefTree t) {
        // TIME columns are wrapped in to_char so they come back as text. The field may be null,
        // and then the reference is written unchanged by the superclass.
        if (t.field != null && t.field.getJdbcColumnType() == Types.TIME) {
            sb.append("to_char(");
            boolean res = super.visit(t);
            sb.append(")");
            return res;
        }
        return super.visit(t);
    }

    @Override
    public boolean visit(Rand t) {
        sb.append("CAST(RANDOM(");
        // The seed operand is optional, and RANDOM() is written empty when none is given.
        if (t.getOperands().length != 0) {
            t.getOperand(0).visit(this);
        }
        sb.append(") AS DOUBLE)"); //RANDOM returns integers in Snowflake
        return false;
    }

    @Override
    public boolean visit(Random t) {
        // The cast selects the Rand overload, for the same reason as in Ceiling.
        return visit((Rand) t);
    }

    @Override
    public boolean visit(Isnull t) {
        Tree[] ops = t.getOperands();

        ops[0].visit(this);
        // The trailing space separates the predicate from whatever the parent appends next.
        sb.append(" IS NULL ");
        return false;
    }

    @Override
    public boolean visit(Isnotnull t) {
        Tree[] ops = t.getOperands();

        ops[0].visit(this);
        sb.append(" IS NOT NULL ");
        return false;
    }

    @Override
    public boolean visit(Locate t) {
        Tree[] ops = t.getOperands();

        // The optional third operand is a 1-based start that must evaluate as a constant.
        // Subtracting 1 leaves -1 when no start is given or when the start is 0.
        int start = -1;
        if (ops.length > 2) {
            start = (int) ops[2].evalLong(null) - 1;
        }

        // A start of -1 uses the two-part POSITION(substr IN str) and ignores any third operand.
        if (start == -1) {
            sb.append("POSITION( ");
            ops[0].visit(this);
            sb.append("IN ");
            ops[1].visit(this);
            sb.append(")");
        } else {
            // Otherwise the original start operand is passed, not the decremented value.
            // locate('b', 'abc', 2) becomes POSITION( 'b', 'abc', 2).
            sb.append("POSITION( ");
            ops[0].visit(this);
            sb.append(", ");
            ops[1].visit(this);
            sb.append(", ");
            ops[2].visit(this);
            sb.append(")");
        }

        return false;
    }

    @Override
    public boolean visit(Minus t) {
        Tree[] ops = t.getOperands();

        // Unary negation: a minus sign followed directly by the single operand.
        sb.append("-");
        ops[0].visit(this);

        return false;
    }

    @Override
    public boolean visit(Coalesce t) {
        return coalesce(t);
    }

    @Override
    public boolean visit(Nvl t) {
        return coalesce(t);
    }

    @Override
    public boolean visit(Pmod t) {
        return positiveMod(t.getOperands());
    }

    /**
     * Hive's regexp_extract returns a matched group, so REGEXP_SUBSTR is called with
     * the 'e' parameter to return a sub-match, and the group index as the last argument.
     *
     */
    @Override
    public boolean visit(Regexp_extract t) {
        Tree[] ops = t.getOperands();

        sb.append("REGEXP_SUBSTR (");
        ops[0].visit(this);
        sb.append(", ");
        ops[1].visit(this);
        sb.append(", ");
        // The literals are the start position 1 and the first occurrence. The 'e' flag returns a
        // sub-match, and the group index comes last.
        sb.append("1, 1, 'e', ");
        ops[2].visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Regexp_replace t) {
        Tree[] ops = t.getOperands();

        // The operands are the subject, the pattern and the replacement, kept in Hive order.
        sb.append("REGEXP_REPLACE (");
        ops[0].visit(this);
        sb.append(", ");
        ops[1].visit(this);
        sb.append(", ");
        ops[2].visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Split t) {
        Tree[] ops = t.getOperands();
        // A single part is returned instead of an array. split(s, ',', 2) becomes SPLIT_PART (s,
        // ',', 2 + 1).
        sb.append("SPLIT_PART (");
        ops[0].visit(this);
        sb.append(", ");
        ops[1].visit(this);
        sb.append(", ");

        if (ops.length > 2) {
            //the given index counts from 0, SPLIT_PART counts from 1
            ops[2].visit(this);
            sb.append(" + 1");
        } else {
            //without an index the first element is returned
            sb.append("1");
        }
        sb.append(")");

        return false;
    }

    @Override
    public boolean visit(Unix_timestamp t) {
        Tree[] ops = t.getOperands();

        // EPOCH_SECOND yields whole seconds since the Unix epoch. With no operands the current
        // time is used, and otherwise the operand is cast to TIMESTAMP.
        sb.append("DATE_PART ('EPOCH_SECOND', ");
        if (0 == ops.length) {
            sb.append("CURRENT_TIMESTAMP");
        } else {
            castFieldAs(ops[0], "TIMESTAMP");
        }
        sb.append(")");

        return false;
    }

    @Override
    public boolean visit(Round t) {
        Tree[] ops = t.getOperands();

        sb.append("CAST (ROUND( ");
        ops[0].visit(this);
        // The scale is optional and is left out when it is missing or null. The result is always
        // cast to DOUBLE.
        if (ops.length > 1 && ops[1] != null) {
            sb.append(", ");
            ops[1].visit(this);
        }
        sb.append(")");
        sb.append(" AS DOUBLE)");

        return false;
    }

    @Override
    public boolean visit(Floor t) {
        Tree[] ops = t.getOperands();

        // Unlike Ceil, which casts to BIGINT, FLOOR is cast to INTEGER.
        sb.append("CAST (FLOOR( ");
        ops[0].visit(this);
        sb.append(")");
        sb.append(" AS INTEGER)");

        return false;
    }

    @Override
    public boolean visit(Last_day t) {
        Tree[] ops = t.getOperands();

        // The day number of the month's last day is returned, not the date itself. A date in a
        // 30-day month gives 30.
        sb.append("DAY(");
        sb.append("LAST_DAY(");
        sb.append("TO_DATE(");
        ops[0].visit(this);
        sb.append(")");
        sb.append(")");
        sb.append(")");

        return false;
    }

    @Override
    public boolean visit(Unhex t) {
        Tree[] ops = t.getOperands();
        // Decodes the hex text back into a string rather than into binary.
        sb.append("HEX_DECODE_STRING(");
        ops[0].visit(this);
        sb.append(")");

        return false;
    }

    @Override
    public boolean visit(Hex t) {
        Tree[] ops = t.getOperands();
        sb.append("HEX_ENCODE(");
        ops[0].visit(this);
        sb.append(")");

        return false;
    }

    @Override
    public boolean visit(OpCast t) {
        // A cast from TIMESTAMP or DATE to BIGINT becomes epoch seconds through DATE_PART. Every
        // other cast is written by the superclass.
        if (t.getFieldType() == Field.Type.BIGINT
            && (t.getFieldTypeIn() == Field.Type.TIMESTAMP || t.getFieldTypeIn() == Field.Type.DATE)) {
            sb.append("DATE_PART('EPOCH_SECOND', ");
            t.op1.visit(this);
            sb.append(")");
        } else {
            super.visit(t);
        }
        return false;
    }

    @Override
    public boolean visit(Percentile tree) {
        // Hive's percentile(col, p) puts the fraction first here and moves the column into the
        // WITHIN GROUP ordering.
        sb.append("PERCENTILE_CONT(");
        Tree[] operands = tree.getOperands();
        operands[1].visit(this);
        sb.append(") WITHIN GROUP (ORDER BY ");
        operands[0].visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Percentile_approx tree) {
        // Operands keep their order: the column, then the fraction.
        sb.append("APPROX_PERCENTILE(");
        Tree[] operands = tree.getOperands();
        operands[0].visit(this);
        sb.append(", ");
        operands[1].visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public String formatDate(String format) {
        // Every lowercase mm becomes mi while uppercase MM months are untouched, so "yyyy-MM-dd
        // HH:mm" becomes "yyyy-MM-dd HH:mi". A run such as mmmm becomes mimi.
        return format.replaceAll("mm", "mi");
    }
}
