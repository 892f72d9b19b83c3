/*
 * Renders an expression tree as SQL text for one target dialect by overriding, function by
 * function, the visit methods of the inherited converter. Each visit method appends to the shared
 * buffer sb in output order and calls visit(this) on its operands where they belong, so the order
 * of appends and operand visits decides the argument order in the emitted call. The helpers
 * castFieldAsIfNeeded, castFieldAs and opCastType wrap operands in the types each target function
 * is given. Functions with no mapping here throw UnsupportedOperationException, and any text that
 * enclosing visits already wrote stays in sb.
 */
package io.lornelix.jdbc.external.denodo;

import io.lornelix.Field;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalTable;
import io.lornelix.jdbc.external.hive.HiveConverter;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.OpCast;
import io.lornelix.tree.Tree;
import io.lornelix.tree.ValInstant;
import io.lornelix.tree.ValNull;
import io.lornelix.tree.ValStr;
import io.lornelix.tree.func.Acos;
import io.lornelix.tree.func.Add_months;
import io.lornelix.tree.func.Asin;
import io.lornelix.tree.func.Atan;
import io.lornelix.tree.func.Ceil;
import io.lornelix.tree.func.Char_length;
import io.lornelix.tree.func.Concat_ws;
import io.lornelix.tree.func.Covar_pop;
import io.lornelix.tree.func.Covar_samp;
import io.lornelix.tree.func.Current_date;
import io.lornelix.tree.func.Current_timestamp;
import io.lornelix.tree.func.Date_add;
import io.lornelix.tree.func.Date_format;
import io.lornelix.tree.func.Date_sub;
import io.lornelix.tree.func.Date_trunc;
import io.lornelix.tree.func.Datediff;
import io.lornelix.tree.func.Dayofmonth;
import io.lornelix.tree.func.Dayofweek;
import io.lornelix.tree.func.Dayofyear;
import io.lornelix.tree.func.Floor;
import io.lornelix.tree.func.From_unixtime;
import io.lornelix.tree.func.Hour;
import io.lornelix.tree.func.Instr;
import io.lornelix.tree.func.Is_not_null;
import io.lornelix.tree.func.Is_null;
import io.lornelix.tree.func.Isnotnull;
import io.lornelix.tree.func.Isnull;
import io.lornelix.tree.func.Last_day;
import io.lornelix.tree.func.Length;
import io.lornelix.tree.func.Ln;
import io.lornelix.tree.func.Locate;
import io.lornelix.tree.func.Log;
import io.lornelix.tree.func.Log10;
import io.lornelix.tree.func.Lpad;
import io.lornelix.tree.func.Minute;
import io.lornelix.tree.func.Months_between;
import io.lornelix.tree.func.Next_day;
import io.lornelix.tree.func.Nvl;
import io.lornelix.tree.func.Percentile;
import io.lornelix.tree.func.Percentile_approx;
import io.lornelix.tree.func.Pmod;
import io.lornelix.tree.func.Pow;
import io.lornelix.tree.func.Quarter;
import io.lornelix.tree.func.Rand;
import io.lornelix.tree.func.Regexp_extract;
import io.lornelix.tree.func.Regexp_replace;
import io.lornelix.tree.func.Rpad;
import io.lornelix.tree.func.Sign;
import io.lornelix.tree.func.Split;
import io.lornelix.tree.func.Sqrt;
import io.lornelix.tree.func.To_date;
import io.lornelix.tree.func.Trunc;
import io.lornelix.tree.func.Unhex;
import io.lornelix.tree.func.Weekofyear;

/**
 * Only visit methods whose output differs are overridden; every other node type goes to the
 * inherited visit methods, which write into the same sb.
 */
public class DenodoConverter extends HiveConverter {

    public DenodoConverter(Dialect dialect, ExternalTable table) {
        super(dialect, table);
    }

    @Override
    public boolean visit(io.lornelix.tree.func.If tree) {
        Tree[] ops = tree.getOperands();
        sb.append("CASE WHEN (");
        ops[0].visit(this);
        sb.append(") THEN (");
        ops[1].visit(this);
        if (ops[2] != null) {
            sb.append(") ELSE (");
            ops[2].visit(this);
        }
        sb.append(") END");
        return false;
    }

    @Override
    public boolean visit(io.lornelix.tree.func.Abs tree) {
        Tree[] ops = tree.getOperands();
        // The result is cast to the DOUBLE mapping, DOUBLE PRECISION, so the absolute value of an
        // integer column still comes out as a floating value.
        sb.append("CAST (ABS (");
        ops[0].visit(this);
        sb.append(" ) AS ").append(opCastType(Field.Type.DOUBLE)).append(")");
        return false;
    }

    @Override
    public boolean visit(io.lornelix.tree.func.Round tree) {
        Tree[] ops = tree.getOperands();
        sb.append("CAST (ROUND (");
        ops[0].visit(this);
        sb.append(", ");
        // With no precision operand, 0 is written, so round(x) becomes CAST (ROUND (x, 0 ) AS
        // DOUBLE PRECISION).
        if (ops.length > 1) {
            ops[1].visit(this);
        } else {
            sb.append("0");
        }
        sb.append(" ) AS ").append(opCastType(Field.Type.DOUBLE)).append(")");
        return false;
    }

    @Override
    public boolean visit(Date_trunc tree) {
        // Operands are swapped. Date_trunc holds the unit in operand 0 and the value in operand 1,
        // and TRUNC is written value first, so date_trunc('MM', t) becomes TRUNC(t, 'MM') with t
        // given to castFieldAsIfNeeded for TIMESTAMP.
        sb.append("TRUNC(");
        castFieldAsIfNeeded(tree.getOperand(1), Field.Type.TIMESTAMP);
        sb.append(", ");
        tree.getOperand(0).visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Trunc tree) {
        // Same TRUNC output as Date_trunc, but here operand 0 is already the value and operand 1
        // the unit, so no swap is needed.
        sb.append("TRUNC(");
        castFieldAsIfNeeded(tree.getOperand(0), Field.Type.TIMESTAMP);
        sb.append(", ");
        tree.getOperand(1).visit(this);
        sb.append(")");

        return false;
    }

    @Override
    public boolean visit(io.lornelix.tree.func.Ceil tree) {
        Tree[] operands = tree.getOperands();
        // Wrapped in a cast to the BIGINT mapping, INT8, so the result is an integer rather than
        // the input's numeric type.
        sb.append("CAST(CEIL(");
        operands[0].visit(this);
        sb.append(") AS ").append(opCastType(Field.Type.BIGINT)).append(")");
        return false;
    }

    @Override
    public boolean visit(io.lornelix.tree.func.Ceiling tree) {
        // The static cast selects the Ceil overload at compile time, so both function names
        // produce the same CAST(CEIL(...)) text.
        return visit((Ceil) tree);
    }

    @Override
    public boolean visit(Pmod tree) {
        return positiveMod(tree.getOperands());
    }

    @Override
    public boolean visit(Floor tree) {
        Tree[] ops = tree.getOperands();
        // Like Ceil, the result is cast to INT8.
        sb.append("CAST (FLOOR( ");
        ops[0].visit(this);
        sb.append(") AS ").append(opCastType(Field.Type.BIGINT)).append(")");
        return false;
    }

    @Override
    public boolean visit(Date_add tree) {
        // The date operand goes through castFieldAsIfNeeded for DATE. The day count is written as
        // it stands, so date_add(d, 3) becomes ADDDAY(d, 3).
        sb.append("ADDDAY(");
        castFieldAsIfNeeded(tree.getOperand(0), Field.Type.DATE);
        sb.append(", ");
        tree.getOperand(1).visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Date_format tree) {
        // Arguments are reversed: the format, operand 1, is written first and the value second, so
        // date_format(t, 'yyyy') becomes FORMATDATE('yyyy', t).
        sb.append("FORMATDATE(");
        tree.getOperand(1).visit(this);
        sb.append(", ");
        castFieldAsIfNeeded(tree.getOperand(0), Field.Type.TIMESTAMP);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Last_day tree) {
        // The date from LASTDAYOFMONTH is passed to GETDAY, so the emitted value is what GETDAY
        // returns for that date, not the date itself.
        sb.append("GETDAY(LASTDAYOFMONTH(");
        castFieldAsIfNeeded(tree.getOperand(0), Field.Type.DATE);
        sb.append("))");
        return false;
    }

    @Override
    public boolean visit(Date_sub tree) {
        sb.append("ADDDAY(");
        castFieldAsIfNeeded(tree.getOperand(0), Field.Type.DATE);
        // Subtraction is written as adding a negated day count, so date_sub(d, 3) becomes
        // ADDDAY(d, -(3)).
        sb.append(", -(");
        tree.getOperand(1).visit(this);
        sb.append("))");
        return false;
    }

    @Override
    public boolean visit(Add_months tree) {
        // Month count is written unchanged after the date operand, so add_months(d, 2) becomes
        // ADDMONTH(d, 2).
        sb.append("ADDMONTH(");
        castFieldAsIfNeeded(tree.getOperand(0), Field.Type.DATE);
        sb.append(", ");
        tree.getOperand(1).visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(ValInstant tree) {
        // A value that Constants.isNullValue flags becomes the bare literal NULL and returns
        // false. Any other value is quoted and cast to the TIMESTAMP mapping, and then the method
        // returns true.
        Str s = tree.castToString();
        if (Constants.isNullValue(s)) {
            sb.append("NULL");
            return false;
        }
        sb.append("CAST('");
        sb.append(s.toString());
        sb.append("' AS ").append(opCastType(Field.Type.TIMESTAMP)).append(")");
        return true;
    }

    @Override
    public boolean visit(Current_date tree) {
        sb.append("CURRENT_DATE()");
        return false;
    }

    @Override
    public boolean visit(Current_timestamp tree) {
        sb.append("NOW()");
        return false;
    }

    @Override
    public boolean visit(Percentile tree) {
        // Operand 1, the fraction, goes inside PERCENTILE_CONT, and operand 0, the values, goes
        // into ORDER BY, so percentile(x, 0.5) becomes PERCENTILE_CONT(0.5) WITHIN GROUP (ORDER BY
        // x).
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
        // Throws before appending anything. Text already written by enclosing visits is left in
        // sb.
        throw new UnsupportedOperationException("PERCENTILE_APPROX is not supported yet on Denodo");
    }

    @Override
    public boolean visit(Covar_pop tree) {
        throw new UnsupportedOperationException("COVAR_POP is not supported yet on Denodo");
    }

    @Override
    public boolean visit(Covar_samp tree) {
        throw new UnsupportedOperationException("COVAR_SAMP is not supported yet on Denodo");
    }

    @Override
    public boolean visit(io.lornelix.tree.func.Year tree) {
        // Date parts pass false, so the operand is given to castFieldAsIfNeeded for DATE. Hour,
        // Minute and Second below pass true and use TIMESTAMP, because a DATE value carries no
        // time of day.
        return extractDateOrTimestamp("YEAR", tree, false);
    }

    @Override
    public boolean visit(io.lornelix.tree.func.Month tree) {
        return extractDateOrTimestamp("MONTH", tree, false);
    }

    @Override
    public boolean visit(io.lornelix.tree.func.Day tree) {
        return extractDateOrTimestamp("DAY", tree, false);
    }

    @Override
    public boolean visit(Dayofmonth tree) {
        // Same output as Day: both emit GETDAY.
        return extractDateOrTimestamp("DAY", tree, false);
    }

    @Override
    public boolean visit(Dayofweek tree) {
        return extractDateOrTimestamp("DAYOFWEEK", tree, false);
    }

    @Override
    public boolean visit(Dayofyear tree) {
        return extractDateOrTimestamp("DAYOFYEAR", tree, false);
    }

    @Override
    public boolean visit(Quarter tree) {
        return extractDateOrTimestamp("QUARTER", tree, false);
    }

    @Override
    public boolean visit(Weekofyear tree) {
        // Week of year is emitted as GETWEEK by extractDateOrTimestamp.
        return extractDateOrTimestamp("WEEK", tree, false);
    }

    @Override
    public boolean visit(Hour tree) {
        return extractDateOrTimestamp("HOUR", tree, true);
    }

    @Override
    public boolean visit(Minute tree) {
        return extractDateOrTimestamp("MINUTE", tree, true);
    }

    @Override
    public boolean visit(io.lornelix.tree.func.Second tree) {
        return extractDateOrTimestamp("SECOND", tree, true);
    }

    @Override
    public boolean visit(Datediff tree) {
        // Both operands are aimed at DATE and kept in their original order, so datediff(a, b)
        // becomes SUBTRACT(a, b).
        sb.append("SUBTRACT(");
        castFieldAsIfNeeded(tree.getOperand(0), Field.Type.DATE);
        sb.append(", ");
        castFieldAsIfNeeded(tree.getOperand(1), Field.Type.DATE);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Months_between tree) {
        // The month count is cast to DOUBLE PRECISION, so a fractional result is not truncated to
        // an integer type.
        sb.append("CAST(GETMONTHSBETWEEN(");
        castFieldAsIfNeeded(tree.getOperand(0), Field.Type.DATE);
        sb.append(", ");
        castFieldAsIfNeeded(tree.getOperand(1), Field.Type.DATE);
        sb.append(") AS ").append(opCastType(Field.Type.DOUBLE)).append(")");
        return false;
    }

    @Override
    public boolean visit(Next_day tree) {
        // The day operand is not visited as an expression. convertNextDay evaluates it while the
        // text is built and writes the resulting number or string.
        sb.append("NEXTWEEKDAY(");
        castFieldAsIfNeeded(tree.getOperand(0), Field.Type.DATE);
        sb.append(", ");
        // The day abbreviation is mapped to its number:
        // SU/SUN is 0, MO/MON is 1, and so on
        sb.append(convertNextDay(tree.getOperand(1)));
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Isnull tree) {
        // Postfix form: the operand's text comes first, then IS NULL, with no parentheses added
        // around it.
        tree.getOperand(0).visit(this);
        sb.append(" IS NULL");
        return false;
    }

    @Override
    public boolean visit(Isnotnull tree) {
        tree.getOperand(0).visit(this);
        sb.append(" IS NOT NULL");
        return false;
    }

    @Override
    public boolean visit(Is_null tree) {
        // The static cast selects the Isnull overload, so both spellings emit identical text.
        // Is_not_null below does the same with Isnotnull.
        return visit((Isnull) tree);
    }

    @Override
    public boolean visit(Is_not_null tree) {
        return visit((Isnotnull) tree);
    }

    @Override
    public boolean visit(Ln tree) {
        // arithCast writes LN with its single operand cast to DOUBLE PRECISION.
        arithCast("LN", tree);
        return false;
    }

    @Override
    public boolean visit(io.lornelix.tree.func.Pow tree) {
        // Both operands are cast unconditionally with castFieldAs, not the IfNeeded variant, so
        // integer inputs also reach POWER as DOUBLE PRECISION.
        sb.append("POWER(");
        castFieldAs(tree.getOperand(0), opCastType(Field.Type.DOUBLE));
        sb.append(", ");
        castFieldAs(tree.getOperand(1), opCastType(Field.Type.DOUBLE));
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(io.lornelix.tree.func.Power tree) {
        return visit((Pow)tree);
    }

    @Override
    public boolean visit(Sqrt tree) {
        arithCast("SQRT", tree);
        return false;
    }

    @Override
    public boolean visit(Log tree) {
        // Operands are swapped: operand 1 is written first, so log(2, 8) becomes LOG(8, 2), each
        // argument cast to DOUBLE PRECISION.
        sb.append("LOG(");
        castFieldAs(tree.getOperand(1), opCastType(Field.Type.DOUBLE));
        sb.append(", ");
        castFieldAs(tree.getOperand(0), opCastType(Field.Type.DOUBLE));
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Sign tree) {
        Tree[] ops = tree.getOperands();
        // Like Abs, the sign is cast to DOUBLE PRECISION.
        sb.append("CAST(SIGN( ");
        ops[0].visit(this);
        sb.append(") AS ").append(opCastType(Field.Type.DOUBLE)).append(")");
        return false;
    }

    @Override
    public boolean visit(Log10 tree) {
        sb.append("LOG(");
        castFieldAs(tree.getOperand(0), opCastType(Field.Type.DOUBLE));
        // The base is written as the second argument, the same value-then-base order as Log, so
        // log10(x) becomes LOG(x, 10).
        sb.append(", 10)");
        return false;
    }

    @Override
    public boolean visit(Rand tree) {
        // No operand is read, so any seed given to rand is not written.
        sb.append("RAND()");
        return false;
    }

    @Override
    public boolean visit(io.lornelix.tree.func.Random tree) {
        return visit((Rand)tree);
    }

    @Override
    public boolean visit(io.lornelix.tree.func.Cos tree) {
        // The trigonometric visits here and below all go through arithCast, which writes only
        // operand 0, cast to DOUBLE PRECISION.
        arithCast("COS", tree);
        return false;
    }

    @Override
    public boolean visit(io.lornelix.tree.func.Sin tree) {
        arithCast("SIN", tree);
        return false;
    }

    @Override
    public boolean visit(io.lornelix.tree.func.Tan tree) {
        arithCast("TAN", tree);
        return false;
    }

    @Override
    public boolean visit(Acos tree) {
        arithCast("ACOS", tree);
        return false;
    }

    @Override
    public boolean visit(Asin tree) {
        arithCast("ASIN", tree);
        return false;
    }

    @Override
    public boolean visit(Atan tree) {
        arithCast("ATAN", tree);
        return false;
    }

    @Override
    public boolean visit(ValStr tree) {
        // A null marker becomes NULL. Unlike ValInstant, both branches here return true.
        Str s = tree.castToString();
        if (Constants.isNullValue(s)) {
            sb.append("NULL");
            return true;
        }
        sb.append("'");
        // embed quote characters
        sb.append(s.toString().replace("'", "''"));
        sb.append("'");
        return true;
    }

    @Override
    public boolean visit(OpCast tree) {

        // An implicit cast writes only its operand, with no CAST text.
        if (tree.isImplicit()) {
            tree.op1.visit(this);
            return false;
        }

        // When the operand's type already equals the target type, CAST is dropped. A ValNull
        // operand is excluded from this, so a typed null still gets written as CAST (NULL AS INT8)
        // for BIGINT.
        boolean sameType = tree.getOperand1().getFieldType() == tree.getFieldType();

        if (!(tree.getOperand1() instanceof ValNull) && sameType) {
            tree.getOperand1().visit(this);
            return false;
        }

        sb.append("CAST (");
        tree.op1.visit(this);
        sb.append(" AS ");
        sb.append(opCastType(tree.getFieldType()));
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Concat_ws tree) {
        // The separator, operand 0, is written between every pair of values, so concat_ws('-', a,
        // b, c) becomes CONCAT(a, '-', b, '-', c). With one value the loop does not run and
        // CONCAT(a) results. With only the separator, operand 0 itself is written as the sole
        // argument.
        sb.append("CONCAT(");

        Tree[] operands = tree.getOperands();
        for (int i = 1; i < operands.length - 1; i++) {
            operands[i].visit(this);
            sb.append(", ");
            // separator argument
            operands[0].visit(this);
            sb.append(", ");
        }
        operands[operands.length - 1].visit(this);
        sb.append(")");

        return false;
    }

    @Override
    public boolean visit(Locate tree) {
        // Operands are swapped: locate(sub, str) becomes INSTR(str, sub). Instr below keeps its
        // order.
        sb.append("INSTR(");
        tree.getOperand(1).visit(this);
        sb.append(", ");
        tree.getOperand(0).visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Instr tree) {
        sb.append("INSTR(");
        tree.getOperand(0).visit(this);
        sb.append(", ");
        tree.getOperand(1).visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Nvl tree) {
        Tree[] ops = tree.getOperands();
        // Only the first two operands are visited. Any further operands are not written.
        sb.append("COALESCE(");
        ops[0].visit(this);
        sb.append(", ");
        ops[1].visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(io.lornelix.tree.func.Length tree) {
        // Char_length below is routed here by a static cast, so both emit LEN.
        sb.append("LEN(");
        tree.getOperand(0).visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Char_length tree) {
        return visit((Length) tree);
    }

    @Override
    public boolean visit(Lpad tree) {
        // The pad string, operand 2, is repeated for each character that operand 0 lacks to reach
        // the length operand 1, and placed before operand 0. For example, lpad(s, 3, 'x') becomes
        // CONCAT(REPEAT('x', 3 - LEN(s)), s).
        sb.append("CONCAT(REPEAT(");
        tree.getOperand(2).visit(this);
        sb.append(", ");
        tree.getOperand(1).visit(this);
        sb.append(" - LEN(");
        tree.getOperand(0).visit(this);
        sb.append(")), ");
        // Operand 0 is visited a second time here, so its full text appears twice in the output.
        tree.getOperand(0).visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(To_date tree) {
        // No function name is written. The result is only the operand as castFieldAsIfNeeded
        // renders it for DATE.
        castFieldAsIfNeeded(tree.getOperand(0), Field.Type.DATE);
        return false;
    }

    @Override
    public boolean visit(io.lornelix.tree.func.Hex tree) {
        throw new UnsupportedOperationException("HEX function is not supported yet");
    }

    @Override
    public boolean visit(Regexp_extract tree) {
        throw new UnsupportedOperationException("REGEXP_EXTRACT function is not supported yet");
    }

    @Override
    public boolean visit(Unhex tree) {
        throw new UnsupportedOperationException("UNHEX function is not supported yet");
    }

    @Override
    public boolean visit(From_unixtime tree) {
        throw new UnsupportedOperationException("FROM_UNIXTIME function is not supported yet");
    }

    @Override
    public boolean visit(io.lornelix.tree.func.Unix_timestamp tree) {
        throw new UnsupportedOperationException("UNIX_TIMESTAMP function is not supported yet");
    }

    @Override
    public boolean visit(Split tree) {
        throw new UnsupportedOperationException("SPLIT function is not supported yet");
    }

    @Override
    public boolean visit(Rpad tree) {
        // Mirror of Lpad with the padding placed after the value: rpad(s, 5, '*') becomes
        // CONCAT(s, REPEAT('*', 5 - LEN(s))). Operand 0 is visited twice.
        sb.append("CONCAT(");
        tree.getOperand(0).visit(this);
        sb.append(", REPEAT(");
        tree.getOperand(2).visit(this);
        sb.append(", ");
        tree.getOperand(1).visit(this);
        sb.append(" - LEN(");
        tree.getOperand(0).visit(this);
        sb.append(")))");
        return false;
    }

    @Override
    public boolean visit(Regexp_replace tree) {
        // All three operands are written in their original order to REGEXP.
        sb.append("REGEXP(");
        tree.getOperand(0).visit(this);
        sb.append(", ");
        tree.getOperand(1).visit(this);
        sb.append(", ");
        tree.getOperand(2).visit(this);
        sb.append(")");
        return false;
    }

    @Override
    protected boolean extractDateOrTimestamp(String function, FuncTree tree, boolean asTimestamp) {
        // The name is uppercased and prefixed with GET, so ("WEEK", t, false) gives GETWEEK(t)
        // with t given to castFieldAsIfNeeded for DATE.
        sb.append("GET").append(function.toUpperCase()).append("(");
        Field.Type type  = asTimestamp ? Field.Type.TIMESTAMP : Field.Type.DATE;
        castFieldAsIfNeeded(tree.getOperand(0), type);
        sb.append(")");
        return false;
    }

    @Override
    protected String opCastType(Field.Type type) {
        // BIGINT, INT and TINYINT all map to INT8, and FLOAT and DOUBLE map to DOUBLE PRECISION.
        // Every other type falls back to its enum toString text.
        switch (type) {
            case BOOLEAN:
                return "BOOL";
            case BIGINT:
            case INT:
            case TINYINT:
                return "INT8";
            case FLOAT:
            case DOUBLE:
                return "DOUBLE PRECISION";
            case STRING:
                return "VARCHAR";
            default:
                return type.toString();
        }
    }

    @Override
    public String formatDate(String format) {
        // replaceAll takes "mm" as a regular expression and replaces each non-overlapping
        // lowercase match, so "hh:mm" gives "hh:mi" and "mmmm" gives "mimi". Uppercase "MM" is
        // left alone.
        return format.replaceAll("mm", "mi");
    }

    private String convertNextDay(Tree t) {
        // The operand is evaluated with a null argument and uppercased, so 'mon', 'Mon' and 'MON'
        // all map to 1.
        String day = t.evalStr(null).toString().toUpperCase();
        switch (day) {
            case "SU":
            case "SUN":
                return "0";
            case "MO":
            case "MON":
                return "1";
            case "TU":
            case "TUE":
                return "2";
            case "WE":
            case "WED":
                return "3";
            case "TH":
            case "THU":
                return "4";
            case "FR":
            case "FRI":
                return "5";
            case "SA":
            case "SAT":
                return "6";
            default:
                // An unrecognised all-digit value is written unquoted, so '3' gives 3. Anything
                // else is written quoted with quotes doubled, so 'foo' gives 'FOO', uppercased.
                if (day.matches("[0-9]+")) {
                    return day;
                }
                return "'" + day.replace("'", "''") + "'";
        }
    }

    private void arithCast(String name, FuncTree tree) {
        // Only operand 0 is written, always cast with castFieldAs to DOUBLE PRECISION, so sqrt(x)
        // becomes SQRT with x cast to that type.
        sb.append(name).append("(");
        castFieldAs(tree.getOperand(0), opCastType(Field.Type.DOUBLE));
        sb.append(")");
    }
}
