/*
 * Translates an expression tree of Hive-style functions into Redshift SQL text by overriding the
 * per-function visit methods inherited from HiveConverter. Each visit appends to the shared buffer
 * sb, visiting operands itself in the order the target syntax needs, and returns false. Some
 * overrides reorder operands, fill in defaults or wrap results in casts. Constant Hex/Unhex calls
 * are evaluated during translation, and a few functions throw UnsupportedOperationException
 * instead of producing text. getResult reads back everything appended so far.
 */
package io.lornelix.jdbc.external.redshift;

import io.lornelix.Field;
import io.lornelix.collection.Str;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalTable;
import io.lornelix.jdbc.external.SimpleDateFormatConverter;
import io.lornelix.jdbc.external.hive.HiveConverter;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Tree;
import io.lornelix.tree.ValNum;
import io.lornelix.tree.ValStr;
import io.lornelix.tree.func.Abs;
import io.lornelix.tree.func.Add_months;
import io.lornelix.tree.func.Ceil;
import io.lornelix.tree.func.Ceiling;
import io.lornelix.tree.func.Coalesce;
import io.lornelix.tree.func.Concat;
import io.lornelix.tree.func.Concat_ws;
import io.lornelix.tree.func.Corr;
import io.lornelix.tree.func.Covar_pop;
import io.lornelix.tree.func.Covar_samp;
import io.lornelix.tree.func.Current_date;
import io.lornelix.tree.func.Current_timestamp;
import io.lornelix.tree.func.Current_user;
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
import io.lornelix.tree.func.Host;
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
import io.lornelix.tree.func.Next_day;
import io.lornelix.tree.func.Nvl;
import io.lornelix.tree.func.Percentile;
import io.lornelix.tree.func.Percentile_approx;
import io.lornelix.tree.func.Pmod;
import io.lornelix.tree.func.Quarter;
import io.lornelix.tree.func.Rand;
import io.lornelix.tree.func.Random;
import io.lornelix.tree.func.Regexp_extract;
import io.lornelix.tree.func.Regexp_replace;
import io.lornelix.tree.func.Second;
import io.lornelix.tree.func.Split;
import io.lornelix.tree.func.To_date;
import io.lornelix.tree.func.Trunc;
import io.lornelix.tree.func.Unhex;
import io.lornelix.tree.func.Unix_timestamp;
import io.lornelix.tree.func.Weekofyear;
import io.lornelix.tree.func.Year;

/**
 * Functions not overridden here keep the parent's rendering; every override writes into the
 * inherited sb, so output from nested operands lands inline at the point where each is visited.
 */
public class RedshiftConverter extends HiveConverter {

    public RedshiftConverter(final Dialect d, final ExternalTable t) {
        super(d, t);
    }

    @Override
    public String getResult() {
        // sb is not reset here, so a later call also returns text appended after an earlier one.
        return sb.toString();
    }

    /**
     * POSITION wants the searched-for text first, so the operands are swapped: instr(s, 'b')
     * becomes POSITION( 'b' IN s).
     */
    @Override
    public boolean visit(final Instr t) {
        final Tree[] ops = t.getOperands();
        sb.append("POSITION( ");
        ops[1].visit(this);
        sb.append(" IN ");
        ops[0].visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public  boolean visit( final Percentile tree ){
        // Operand 1 is the fraction and operand 0 the ordered value: percentile(x, 0.5) becomes
        // PERCENTILE_CONT(0.5) WITHIN GROUP (ORDER BY x).
        sb.append( "PERCENTILE_CONT(");
        final Tree[] operands = tree.getOperands();
        operands[1].visit(this);
        sb.append( ") WITHIN GROUP (ORDER BY " );
        operands[0].visit( this );
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Percentile_approx tree) {
        // Same operand order as Percentile, but rendered as the approximate discrete form, so the
        // result is a value taken from the data rather than an interpolated one.
        sb.append( "APPROXIMATE PERCENTILE_DISC(");
        final Tree[] operands = tree.getOperands();
        operands[1].visit(this);
        sb.append( ") WITHIN GROUP (ORDER BY " );
        operands[0].visit( this );
        sb.append(")");
        return false;
    }

    @Override
    public  boolean visit( final Covar_pop tree ){
        // Throwing aborts the whole translation at this node; any text already appended to sb for
        // enclosing expressions stays in the buffer.
        throw new UnsupportedOperationException( "COVAR_POP isn't supported by Amazon Redshift yet." );
    }

    @Override
    public  boolean visit( final Covar_samp tree ){
        throw new UnsupportedOperationException( "COVAR_SAMP isn't supported by Amazon Redshift yet." );
    }

    @Override
    public  boolean visit( final Corr tree ){
        throw new UnsupportedOperationException( "CORR isn't supported by Amazon Redshift yet." );
    }

    @Override
    public boolean visit(If t) {
        // ops[2] is read without a length check, so the operand array needs three slots; a null
        // third slot drops the ELSE branch, and the CASE then yields NULL when the condition is
        // false.
        final Tree[] ops = t.getOperands();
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

    /**
     * Casts the operand to DATE or TIMESTAMP before EXTRACT and casts the result to INT; month(x)
     * becomes CAST (EXTRACT ( MONTH FROM ( CAST(x AS DATE ) )) AS INT). The return value is always
     * false.
     */
    @Override
    protected boolean extractDateOrTimestamp(final String functionName,
                                          final FuncTree t,
                                          final boolean asTimestamp) {
        final Tree[] ops = t.getOperands();
        sb.append("CAST (");
        sb.append("EXTRACT (");
        sb.append(" ").append(functionName).append(" ");
        sb.append("FROM ");
        sb.append("( CAST(");
        ops[0].visit(this);
        // Callers pass true only for HOUR, MINUTE and SECOND, whose values would be lost if the
        // operand were truncated to a DATE.
        if (asTimestamp) {
            sb.append(" AS TIMESTAMP )");
        }else {
            sb.append(" AS DATE )");
        }
        sb.append(" )");
        sb.append(")");
        sb.append(" AS INT)");

        return false;
    }

    @Override
    public boolean visit(final Month t) {
        extractDateOrTimestamp("MONTH", t, false);
        return false;
    }

    @Override
    public boolean visit(final Year t) {
        extractDateOrTimestamp("YEAR", t,false);
        return false;
    }

    @Override
    public boolean visit(final Dayofmonth t) {
        // The cast selects the Day overload, so day-of-month and day render identically.
        return visit((Day) t);
    }

    @Override
    public boolean visit(final Day t) {
        extractDateOrTimestamp("DAY", t, false);
        return false;
    }

    @Override
    public boolean visit(final Quarter t) {
        extractDateOrTimestamp("QUARTER", t, false);
        return false;
    }

    @Override
    public boolean visit(final Add_months t) {
        // ADD_MONTHS is wrapped in TO_CHAR so the result is text; with two operands the pattern
        // defaults, so add_months(d, 2) becomes TO_CHAR(ADD_MONTHS(d, 2) ,'yyyy-MM-dd'), while a
        // third operand is visited as the pattern.
        final Tree[] ops = t.getOperands();
        sb.append("TO_CHAR(");
        addMonths(ops);
        sb.append(",");
        if ( ops.length == 2 ){
            sb.append("'yyyy-MM-dd'");
        }else{
            ops[2].visit( this );
        }
        sb.append(")");
        return false;
    }

    /**
     * Writes ADD_MONTHS(date, count) with a trailing space; the caller supplies the surrounding
     * TO_CHAR.
     */
    private void addMonths(final Tree[] ops) {
        sb.append("ADD_MONTHS(");
        ops[0].visit( this );
        sb.append( ", ");
        ops[1].visit( this );
        sb.append(") ");
    }

    /**
     * DATEADD takes the amount before the date, so the operands are reversed: date_add(d, 3)
     * becomes DATEADD(DAY, 3,d).
     */
    @Override
    public boolean visit(final Date_add t) {
        final Tree[] ops = t.getOperands();
        sb.append("DATEADD(DAY, ");
        ops[1].visit( this );
        sb.append(",");
        ops[0].visit( this );
        sb.append( ")");
        return false;
    }

    @Override
    public boolean visit(Log10 tree) {
        final Tree[] ops = tree.getOperands();
        sb.append( "DLOG10(");
        ops[0].visit( this );
        sb.append( ")");
        return false;
    }

    @Override
    public boolean visit(final Date_sub t) {
        final Tree[] ops = t.getOperands();
        // The count is negated inside parentheses so that a compound count is negated as a whole
        // rather than only its first term.
        sb.append("DATEADD(DAY, -(");
        ops[1].visit( this );
        sb.append("),");
        ops[0].visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(final Date_format t) {

        // SimpleDateFormatConverter gets the first attempt; when its convert returns true nothing
        // more is appended here.
        final boolean convert =  new SimpleDateFormatConverter( this ).convert(t);
        if ( convert ){
            return false;
        }

        final Tree[] ops = t.getOperands();

        sb.append("TO_CHAR(");

        sb.append("CAST(");
        ops[0].visit(this);
        sb.append(" AS TIMESTAMP)");
        sb.append(", '");
        // Otherwise the second operand goes through the inherited formatDate, and the result is
        // placed between single quotes as the TO_CHAR pattern.
        sb.append(formatDate(ops[1]));
        sb.append("')");
        return false;
    }

    @Override
    public boolean visit(final Datediff t) {
        // DATEDIFF(day, a, b) counts from a to b, so Hive's datediff(end, start) is written with
        // start first: datediff(x, y) becomes DATEDIFF(day,y, x).
        final Tree[] ops = t.getOperands();
        sb.append("DATEDIFF(");
        sb.append("day,");
        ops[1].visit( this );
        sb.append(", ");
        ops[0].visit( this );
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(final Last_day t) {
        final Tree[] ops = t.getOperands();
        // Yields the day number of the month's last day as an INT; a date in a 30-day month gives
        // 30.
        sb.append("CAST(DATE_PART(day, LAST_DAY(");
        ops[0].visit( this );
        sb.append("))" +
                " AS INT)");
        return false;
    }

    @Override
    public boolean visit(final Months_between t) {
        final Tree[] ops = t.getOperands();
        sb.append("MONTHS_BETWEEN(");
        ops[0].visit(this);
        sb.append(", ");
        ops[1].visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(final Next_day t) {
        final Tree[] ops = t.getOperands();
        sb.append("NEXT_DAY(");
        ops[0].visit( this );
        sb.append(",");
        ops[1].visit( this );
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(final Dayofweek t) {
        // The lowercase dow and doy date parts are passed through unchanged into the EXTRACT.
        extractDateOrTimestamp("dow", t, false);
        return false;
    }

    @Override
    public boolean visit(final Dayofyear t) {
        extractDateOrTimestamp("doy", t, false);
        return false;
    }

    @Override
    public boolean visit(final Weekofyear t) {
        extractDateOrTimestamp("WEEK", t, false);
        return false;
    }

    @Override
    public boolean visit(final Hour t) {
        extractDateOrTimestamp("HOUR", t, true);
        return false;
    }

    @Override
    public boolean visit(final Minute t) {
        extractDateOrTimestamp("MINUTE", t, true);
        return false;
    }

    @Override
    public boolean visit(final Second t) {
        extractDateOrTimestamp("SECOND", t, true);
        return false;
    }

    @Override
    public boolean visit(final Isnull t) {
        final Tree[] ops = t.getOperands();
        ops[0].visit(this);
        sb.append(" IS NULL");
        return false;
    }

    @Override
    public boolean visit(final Isnotnull t) {
        final Tree[] ops = t.getOperands();
        ops[0].visit(this);
        sb.append(" IS NOT NULL");
        return false;
    }

    @Override
    public boolean visit(Locate t) {
        final Tree[] ops = t.getOperands();
        // start stays -1 when there is no third operand; otherwise the position is read at
        // translation time through evalLong(null), so that operand must evaluate without a row,
        // and one is subtracted from it.
        int start = -1;
        if ( ops.length > 2 ) {
            start = (int) ops[2].evalLong(null) - 1;
        }

        // Both -1 (no start given) and 0 (start position 1) take the plain POSITION branch below.
        if ( start != -1 && start != 0) {
            // The CASE keeps a not-found result of 0 at 0; only a match found in the substring is
            // shifted by start - 1 toward a position in the full string.
            sb.append("CASE WHEN ");
            sb.append("POSITION( ");
            ops[0].visit(this);
            sb.append(" IN ");

            sb.append(" SUBSTRING( ");
            ops[1].visit(this);
            sb.append(", ").append( start );
            sb.append(")");

            sb.append(")");
            sb.append("= 0 THEN 0");

            sb.append(" ELSE ");
            sb.append(" POSITION( ");
            ops[0].visit(this);
            sb.append(" IN ");

            sb.append(" SUBSTRING( ");
            ops[1].visit(this);
            sb.append(", ").append( start );
            sb.append(")");
            sb.append(")").append(" + ").append( (start - 1) );

            sb.append( " END" );
        }else {
            sb.append("POSITION (");
            ops[0].visit(this);
            sb.append(" IN ");
            ops[1].visit(this);
            sb.append(")");
        }

        return false;
    }

    @Override
    public boolean visit(Minus t) {
        final Tree[] ops = t.getOperands();
        // Unary minus; the parentheses make the operand negated as a whole.
        sb.append("-(");
        ops[0].visit(this);
        sb.append(")");
        return false;
    }



    @Override
    public boolean visit(final Nvl t) {
        final Tree[] ops = t.getOperands();
        sb.append("COALESCE (");
        // Every operand is written, separated by commas, so nvl(a, b) becomes COALESCE (a, b).
        for (int i = 0; i < ops.length; i++) {
            ops[i].visit(this);
            if (i != ops.length - 1) {
                sb.append(", ");
            }
        }
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(final Pmod t) {
        // Modulus handling is inherited through positiveMod; this override only forwards the
        // operands.
        return positiveMod(t.getOperands());
    }


    @Override
    public boolean visit(final Regexp_extract t) {
        final Tree[] ops = t.getOperands();
        // All three operands are read and written in their original order, so a Regexp_extract
        // with fewer than three operands fails with an index error.
        sb.append("REGEXP_SUBSTR (");
        ops[0].visit(this);
        sb.append(", ");
        ops[1].visit(this);
        sb.append(", ");
        ops[2].visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(final Regexp_replace t) {
        final Tree[] ops = t.getOperands();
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
    public boolean visit(Current_user t) {
        sb.append(" current_user ");
        return false;
    }

    @Override
    public boolean visit(Rand t) {
        // Any operand given to rand is not written, so a seed has no effect on the SQL.
        sb.append( "RANDOM()" );

        return false;
    }

    @Override
    public boolean visit(Random t) {
        sb.append( "RANDOM()" );

        return false;
    }

    @Override
    public boolean visit(final Split t) {
        final Tree[] ops = t.getOperands();
        sb.append( "SPLIT_PART(");
        ops[0].visit( this );
        sb.append( ", ");
        ops[1].visit( this );
        sb.append(", ");

        // SPLIT_PART counts fields from 1, so a given index i becomes (1 + i): split(s, ',', 1)
        // picks the second field; without an index the first field is taken.
        if ( ops.length == 3 ){
            sb.append( "(1 + ");
            ops[2].visit( this );
            sb.append( ")");
        }else{
            sb.append( " 1");
        }

        sb.append( ")");
        return false;
    }

    @Override
    public boolean visit(final Floor t) {
        final Tree[] ops = t.getOperands();
        // Wrapping in CAST AS INTEGER makes the result an integer type; Ceil and Ceiling below do
        // the same.
        sb.append("CAST (");
        sb.append("FLOOR (");
        ops[0].visit(this);
        sb.append(")");
        sb.append(" AS INTEGER)");
        return false;
    }

    @Override
    public boolean visit(final To_date t) {
        final Tree[] ops = t.getOperands();
        sb.append("TO_DATE(");
        ops[0].visit( this );
        sb.append( ", ");
        // The pattern is fixed, so only the first operand is used and any further operands are
        // ignored.
        sb.append( "'YYYY-MM-DD'");
        sb.append( ")");
        return false;
    }

    @Override
    public boolean visit(final Current_date t) {
        sb.append(" CURRENT_DATE ");
        return false;
    }

    @Override
    public boolean visit(final Current_timestamp t) {
        // Current timestamp maps to SYSDATE; the surrounding spaces keep it from joining adjacent
        // tokens.
        sb.append(" SYSDATE ");
        return false;
    }

    @Override
    public boolean visit(final Abs t) {
        final Tree[] ops = t.getOperands();
        // The absolute value is always cast to FLOAT, even for integer input.
        sb.append("CAST (");
        sb.append("ABS (");
        ops[0].visit(this);
        sb.append(")");
        sb.append(" AS FLOAT)");
        return false;
    }

    @Override
    public boolean visit(final Ceil t) {
        final Tree[] operands = t.getOperands();
        sb.append("CAST (CEIL (");
        operands[0].visit(this);
        sb.append(") AS INTEGER)");
        return false;
    }

    @Override
    public boolean visit(final Ceiling t) {
        final Tree[] operands = t.getOperands();
        sb.append("CAST (CEILING (");
        operands[0].visit(this);
        sb.append(") AS INTEGER)");
        return false;
    }


    @Override
    public boolean visit(Concat c) {
        buildConcat(c, 0);
        return false;
    }

    /**
     * CONCAT takes two arguments, so longer lists nest to the right: with three operands, start 0
     * gives mustBeNested = (2 > 1), writing CONCAT(a, then the recursive call with start 1 gives
     * (2 > 2) false, writing CONCAT(b,c), for a total of CONCAT(a,CONCAT(b,c)).
     */
    public void buildConcat(Concat c, int start ){

        final Tree[] ops = c.getOperands();
        sb.append("CONCAT(" );

        // getOperand(start + 1) is read before the nesting check, so the Concat must have at least
        // two operands.
        final Tree first = c.getOperand(start);
        final Tree second = c.getOperand(start + 1);

        final boolean mustBeNested = ((ops.length - 1) > (start + 1));

        first.visit(this);
        sb.append(",");

        if (mustBeNested){
            buildConcat(c, start + 1);
        }else{
            second.visit(this);
        }

        sb.append( ')' );
    }

    @Override
    public boolean visit(Date_trunc t) {
        // Operand 0 is the unit and is written first; operand 1 is cast to TIMESTAMP.
        final Tree[] ops = t.getOperands();
        sb.append( "DATE_TRUNC(" );
        ops[0].visit(this);
        sb.append( ", ");
        sb.append( " CAST(");
        ops[1].visit(this);
        sb.append( " AS TIMESTAMP)");
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Trunc t) {
        final Tree[] ops = t.getOperands();
        sb.append( "DATE_TRUNC(" );
        // Trunc takes the date first and the unit second, so the order is swapped for DATE_TRUNC,
        // and the unit defaults to 'month' when only the date is given.
        if ( ops.length == 2 ){
            ops[1].visit(this);
        }else{
            sb.append( "'month'");
        }
        sb.append( ", ");
        sb.append( " CAST(");
        ops[0].visit(this);
        sb.append( " AS TIMESTAMP)");
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Unix_timestamp t) {
        final Tree[] ops = t.getOperands();
        sb.append("CAST(date_part(epoch, ");
        // Zero operands take the epoch of sysdate, one takes the epoch of its operand, and two
        // parse the value with TO_DATE(value, format) before taking the epoch.
        switch (ops.length) {
            case 0:
                sb.append("sysdate) AS INT)");
                break;
            case 1:
                ops[0].visit( this );
                sb.append(") AS INT)");
                break;
            case 2:
                sb.append("TO_DATE(");
                ops[0].visit( this );
                sb.append(",");
                ops[1].visit( this );
                sb.append(")");
                sb.append( ") AS INT)");
                break;
        }


        return false;
    }

    @Override
    public boolean visit(final From_unixtime t) {
        final Tree[] ops = t.getOperands();

        // A second operand is treated as the output pattern and wraps the timestamp in TO_CHAR;
        // otherwise the bare timestamp is written.
        if ( ops.length == 2 ){
            sb.append("TO_CHAR(");
            fromUnixTime(ops);
            sb.append(", ");
            ops[1].visit(this);
            sb.append(")");
        }else{
            fromUnixTime(ops);
        }

        return false;
    }

    @Override
    public boolean visit(Concat_ws t) {
        final Tree[] operands = t.getOperands();
        // Operand 0 is the separator, and it is visited again in every gap: concat_ws('-', a, b,
        // c) becomes a || '-' || b || '-' || c, with the last value appended after the loop.
        for (int i = 1; i < operands.length - 1; i++ ){
            operands[i].visit(this);
            sb.append(" || ");
            operands[0].visit(this);
            sb.append(" || ");
        }

        operands[operands.length - 1].visit(this);
        return false;
    }

    @Override
    public boolean visit(Hex t) {
        // Only constant calls are accepted; the value is computed now with evalStr(null) and
        // emitted as a string literal through ValStr's visit. Unhex below works the same way.
        if(!t.isConstant()){
            throw new UnsupportedOperationException("Hex isn't supported");
        }
        final Str str = t.evalStr(null);
        new ValStr(str).visit(this);
        return false;
    }

    @Override
    public boolean visit(Unhex t) {
        if(!t.isConstant()){
            throw new UnsupportedOperationException("Unhex isn't supported");
        }
        final Str str = t.evalStr(null);
        new ValStr(str).visit(this);
        return false;
    }

    @Override
    public boolean visit(Host t) {
        // Always throws, so any tree that contains Host cannot be translated.
        throw new UnsupportedOperationException("Host isn't supported");
    }

    @Override
    public  boolean visit( final Ln t ){
        sb.append( "LN(");
        // A numeric literal is passed through as written; any other operand is cast to DOUBLE
        // PRECISION before LN is applied.
        if(t.getOperand(0) instanceof ValNum){
            t.getOperand(0).visit(this);
        } else{
            sb.append("CAST(");
            t.getOperand(0).visit(this);
            sb.append(" AS DOUBLE PRECISION)");
        }
        sb.append( ")" );
        return false;
    }

    @Override
    public  boolean visit(Coalesce t ){
        return coalesce( t );
    }

    @Override
    public  boolean visit(Log t ){
        // LOG is the base 10 logarithm here: log(base, x) is LN(x) / LN(base), log(x) is LN(x).
        if (t.getOperands().length == 1) {
            sb.append("LN(");
            t.getOperand(0).visit(this);
            sb.append(")");
            return false;
        }
        // Operand 1 is the value and operand 0 the base, so log(2, 8) becomes (LN(8) / LN(2)).
        sb.append("(LN(");
        t.getOperand(1).visit(this);
        sb.append(") / LN(");
        t.getOperand(0).visit(this);
        sb.append("))");
        return false;
    }

    private void fromUnixTime(final Tree[] ops) {
        // The seconds operand is parenthesized so that an expression is scaled by the interval as
        // a whole before being added to the epoch timestamp.
        sb.append("TIMESTAMP 'epoch' + (");
        ops[0].visit(this);
        sb.append(") *INTERVAL '1 second'");
    }



    /**
     * BIGINT maps to BIGINT, the narrower integer widths map to INT, and both floating types map
     * to DOUBLE PRECISION. Any other type is written as its enum name.
     */
    @Override
    protected String opCastType(final Field.Type type) {
        // STRING becomes VARCHAR with no length given, and BOOLEAN keeps its own name.
        switch (type) {
            case BOOLEAN:
                return "BOOLEAN";
            case BIGINT:
                return "BIGINT";
            case INT:
            case SMALLINT:
            case TINYINT:
                return "INT";
            case FLOAT:
            case DOUBLE:
                return "DOUBLE PRECISION";
            case STRING:
                return "VARCHAR";
            default:
                return type.toString();
        }
    }



}
