/*
 * Renders an expression tree as BigQuery SQL text by overriding HiveConverter's visit methods for
 * the function nodes whose spelling or meaning differs in BigQuery. Each visit appends an opening
 * fragment to the inherited sb buffer, then recursively visits its operands with this same
 * converter, then appends the closing fragment. Each visit returns false after writing its own
 * operands. Output order is the order of the append and visit calls. Type and date handling goes
 * through the shared helpers castDate, castFieldAs, extractDateOrTimestamp, opCastType and
 * formatDate.
 */
package io.lornelix.jdbc.external.bigquery;

import io.lornelix.Field;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalTable;
import io.lornelix.jdbc.external.SimpleDateFormatConverter;
import io.lornelix.jdbc.external.hive.HiveConverter;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.OpCast;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;
import io.lornelix.tree.ValNum;
import io.lornelix.tree.ValStr;
import io.lornelix.tree.func.Abs;
import io.lornelix.tree.func.Add_months;
import io.lornelix.tree.func.Ceil;
import io.lornelix.tree.func.Ceiling;
import io.lornelix.tree.func.Coalesce;
import io.lornelix.tree.func.Concat_ws;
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
import io.lornelix.tree.func.Instr;
import io.lornelix.tree.func.Isnotnull;
import io.lornelix.tree.func.Isnull;
import io.lornelix.tree.func.Last_day;
import io.lornelix.tree.func.Locate;
import io.lornelix.tree.func.Log;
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
import io.lornelix.tree.func.Round;
import io.lornelix.tree.func.Second;
import io.lornelix.tree.func.Sign;
import io.lornelix.tree.func.Split;
import io.lornelix.tree.func.Substring;
import io.lornelix.tree.func.To_date;
import io.lornelix.tree.func.Trunc;
import io.lornelix.tree.func.Unhex;
import io.lornelix.tree.func.Unix_timestamp;
import io.lornelix.tree.func.Weekofyear;
import io.lornelix.tree.func.Year;
import io.lornelix.util.TimestampParser;

/** Converts SQL Expressions (where clauses) to BigQuery Dialect */
public class BigQueryConverter extends HiveConverter {

  /**
   * Adds no state of its own; the buffer and table context every visit relies on come from
   * HiveConverter.
   */
  public BigQueryConverter(Dialect dialect, ExternalTable table) {
    super(dialect, table);
  }

  @Override
  public boolean visit(Substring t) {
    // The operand array always has a third slot, and a null there means no length, giving
    // SUBSTR(s, pos) rather than SUBSTR(s, pos, len).
    Tree[] ops = t.getOperands();
    sb.append("SUBSTR(");
    ops[0].visit(this);
    sb.append(", ");
    ops[1].visit(this);
    if (ops[2] != null) {
      sb.append(", ");
      ops[2].visit(this);
    }
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Minus t) {
    Tree[] ops = t.getOperands();
    // The parentheses make negation cover the whole operand, so a - b becomes -(a - b) and not -a
    // - b.
    sb.append("-(");
    ops[0].visit(this);
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Coalesce t) {
    return coalesce(t);
  }

  @Override
  public boolean visit(Isnull t) {
    Tree[] ops = t.getOperands();
    // Wrapping the operand keeps IS NULL applied to the whole expression, e.g. (a + b) IS NULL.
    sb.append("(");
    ops[0].visit(this);
    sb.append(") IS NULL");
    return false;
  }

  @Override
  public boolean visit(Isnotnull t) {
    Tree[] ops = t.getOperands();
    sb.append("(");
    ops[0].visit(this);
    sb.append(") IS NOT NULL");
    return false;
  }

  @Override
  public boolean visit(Nvl t) {
    Tree[] ops = t.getOperands();
    // Two-argument null replacement maps directly to IFNULL with the operands in the same order.
    sb.append("IFNULL(");
    ops[0].visit(this);
    sb.append(", ");
    ops[1].visit(this);
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(ValNum v) {
    // DOUBLE literals are printed in Java's double text form and every other numeric type as a
    // long, so a LONG value 42 is written as 42 with no decimal point.
    if (v.getType() == SQL.Type.DOUBLE) {
      sb.append(v.evalDouble(null));
    } else {
      sb.append(v.evalLong(null));
    }
    return false;
  }

  @Override
  public boolean visit(Pmod t) {
    return positiveMod(t.getOperands());
  }

  @Override
  public boolean visit(Instr t) {
    Tree[] ops = t.getOperands();
    // STRPOS takes the string first and the searched text second, so the operands keep their
    // order.
    sb.append("STRPOS(");
    ops[0].visit(this);
    sb.append(", ");
    ops[1].visit(this);
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Unhex t) {
    Tree[] ops = t.getOperands();
    // The hex text is lowercased before FROM_HEX, and the decoded bytes are cast back to STRING.
    sb.append("CAST(FROM_HEX(LOWER(");
    ops[0].visit(this);
    sb.append(")) AS STRING)");
    return false;
  }

  @Override
  public boolean visit(Hex t) {
    Tree[] ops = t.getOperands();
    // The operand is cast to BYTES for TO_HEX, and the result is uppercased.
    sb.append("UPPER(TO_HEX(");
    castFieldAs(ops[0], "BYTES");
    sb.append("))");
    return false;
  }

  @Override
  public boolean visit(From_unixtime t) {
    Tree[] ops = t.getOperands();
    // A second operand is a format. The timestamp is then wrapped in FORMAT_DATETIME, whose
    // pattern comes from formatDate, and the closing parenthesis is added at the end.
    boolean hasFormat = ops.length == 2;
    if (hasFormat) {
      sb.append("FORMAT_DATETIME('").append(formatDate(t.getOperand(1))).append("', ");
    }
    sb.append("CAST(TIMESTAMP_SECONDS(");
    ops[0].visit(this);
    sb.append(") AS DATETIME)");
    if (hasFormat) {
      sb.append(")");
    }
    return false;
  }

  @Override
  public boolean visit(Concat_ws t) {
    sb.append("CONCAT(");
    // Operand 0 is the separator; the loop writes each middle item followed by the separator, so
    // ('-', a, b, c) becomes CONCAT(a, '-', b, '-', c). With a single item the loop never runs and
    // only that item is written.
    Tree[] operands = t.getOperands();
    for (int i = 1; i < operands.length - 1; i++) {
      operands[i].visit(this);
      sb.append(", ");
      operands[0].visit(this);
      sb.append(", ");
    }
    operands[operands.length - 1].visit(this);
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Date_format t) {
    // SimpleDateFormatConverter gets the first chance; when it returns true it has already written
    // the output, so nothing more may be appended.
    boolean convert = new SimpleDateFormatConverter(this).convert(t);
    if (convert) {
      return false;
    }
    Tree formatOperand = t.getOperand(1);
    sb.append("FORMAT_DATETIME('").append(formatDate(formatOperand)).append("', ");
    // The value is cast to DATETIME so FORMAT_DATETIME accepts date and string inputs alike.
    castFieldAs(t.getOperand(0), "DATETIME");
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Host t) {
    Tree[] ops = t.getOperands();
    sb.append("NET.HOST(");
    ops[0].visit(this);
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Locate t) {
    // Operand 0 is the searched text, 1 the string and 2 the start position. The search runs on
    // the suffix from the start position, and NULLIF with IFNULL turns a not-found 0 into a final
    // 0.
    Tree[] ops = t.getOperands();
    // IFNULL((NULLIF(STRPOS(SUBSTR(str, pos), substr), 0) [- 1] + pos), 0)
    sb.append("IFNULL((NULLIF(STRPOS(SUBSTR(");
    ops[1].visit(this);
    sb.append(", ");
    ops[2].visit(this);
    sb.append(")");
    sb.append(", ");
    ops[0].visit(this);
    sb.append("), 0) ");
    // The start position is evaluated here without a row, so this branch expects it to be a
    // constant. For locate('b', 'abc', 2), STRPOS finds 'b' at 1 in 'bc', and 1 - 1 + 2 = 2.
    int start = (int) ops[2].evalLong(null);
    if (start > 0) {
      sb.append("- 1 ");
    }
    sb.append("+ ");
    ops[2].visit(this);
    sb.append("), 0)");

    return false;
  }

  @Override
  public boolean visit(Log t) {
    // The operands are written in reverse, operand 1 before operand 0, because BigQuery's LOG
    // takes the value first and the base second.
    Tree[] ops = t.getOperands();
    sb.append("LOG(");
    ops[1].visit(this);
    sb.append(",");
    ops[0].visit(this);
    sb.append(")");
    return false;
  }

  /**
   * Truncates a DOUBLE operand cast to LONG, as some functions like SUM(f2) * 100 return a DOUBLE.
   */
  @Override
  public boolean visit(OpCast t) {
    sb.append("CAST(");
    // TRUNC applies only when a DOUBLE field becomes LONG, so 2.7 yields 2 instead of a rounded 3.
    // The target type comes from getFieldType through opCastType.
    boolean shouldCeil = t.op1.getFieldType() == Field.Type.DOUBLE
        && t.getType() == SQL.Type.LONG;
    if (shouldCeil) {
      sb.append("TRUNC(");
    }
    t.op1.visit(this);
    if (shouldCeil) {
      sb.append(")");
    }
    sb.append(" AS ").append(opCastType(t.getFieldType())).append(")");
    return false;
  }

  @Override
  public boolean visit(Unix_timestamp tree) {
    Tree[] ops = tree.getOperands();
    sb.append("UNIX_SECONDS(");
    // With one operand the value is cast straight to TIMESTAMP. With a format, it is formatted as
    // DATETIME text with the converted pattern and that text is cast to TIMESTAMP.
    if (ops.length == 1) {
      castFieldAs(ops[0], "TIMESTAMP");
    } else {
      sb.append("CAST(FORMAT_DATETIME('").append(formatDate(ops[1])).append("', ");
      castFieldAs(ops[0], "DATETIME");
      sb.append(") AS TIMESTAMP)");
    }
    sb.append(")");
    return false;
  }

  /**
   * Truncates to MONTH when the unit contains an "M", to QUARTER for "QUARTER", otherwise to YEAR.
   */
  @Override
  public boolean visit(Trunc tree) {
    sb.append("DATETIME_TRUNC(");
    castFieldAs(tree.getOperand(0), "DATETIME");
    sb.append(", ");

    // The unit is evaluated without a row and uppercased. 'MM' or 'MON' gives MONTH, only the
    // exact 'QUARTER' gives QUARTER, and anything else, such as 'YYYY', gives YEAR.
    String truncName = tree.getOperand(1).evalStr(null).toString().toUpperCase();
    if (truncName == null || truncName.contains("M")) {
      sb.append("MONTH");
    } else if ("QUARTER".equals(truncName)) {
      sb.append("QUARTER");
    } else {
      sb.append("YEAR");
    }
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Floor tree) {
    Tree[] operands = tree.getOperands();
    // The result is cast to INT64 so the value has an integer type, not a floating-point one.
    sb.append("CAST(FLOOR(");
    operands[0].visit(this);
    sb.append(")").append(" AS INT64").append(")");
    return false;
  }

  @Override
  public boolean visit(Ceil tree) {
    Tree[] operands = tree.getOperands();
    sb.append("CAST(CEIL(");
    operands[0].visit(this);
    sb.append(")").append(" AS INT64").append(")");
    return false;
  }

  @Override
  public boolean visit(Ceiling tree) {
    Tree[] operands = tree.getOperands();
    sb.append("CAST(CEILING(");
    operands[0].visit(this);
    sb.append(")").append(" AS INT64").append(")");
    return false;
  }

  @Override
  public boolean visit(Round tree) {
    Tree[] operands = tree.getOperands();
    // The operand is first cast to the DOUBLE mapping from opCastType, which is NUMERIC, and an
    // optional second operand gives the number of digits.
    sb.append("ROUND(CAST(");
    operands[0].visit(this);
    sb.append(" AS ").append(opCastType(Field.Type.DOUBLE)).append(")");
    if (operands.length > 1) {
      sb.append(", ");
      operands[1].visit(this);
    }
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Sign t) {
    Tree[] operands = t.getOperands();
    // SIGN is cast to NUMERIC through opCastType, matching the numeric cast Round uses.
    sb.append("CAST(SIGN(");
    operands[0].visit(this);
    sb.append(") AS ").append(opCastType(Field.Type.DOUBLE)).append(")");
    return false;
  }

  @Override
  public boolean visit(Current_user t) {
    sb.append("SESSION_USER()");
    return false;
  }

  @Override
  public boolean visit(To_date tree) {
    // '%F' formats the DATETIME as year-month-day text, so the result is a string, not a DATE.
    sb.append("FORMAT_DATETIME('%F', ");
    castFieldAs(tree.getOperand(0), "DATETIME");
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Months_between t) {
    // Both sides are cast to DATE and counted in whole months, and the count is cast to NUMERIC.
    sb.append("CAST(DATE_DIFF(CAST(");
    t.getOperand(0).visit(this);
    sb.append(" AS DATE), CAST(");
    t.getOperand(1).visit(this);
    sb.append(" AS DATE), MONTH) AS ").append(opCastType(Field.Type.DOUBLE)).append(")");
    return false;
  }

  @Override
  public boolean visit(Date_add t) {
    Tree[] ops = t.getOperands();
    sb.append("DATE_ADD(");
    // castDate adds no DATE(...) wrapper when the operand is already a DATE or a date function.
    castDate(ops[0], Field.Type.DATE);
    sb.append(", INTERVAL ");
    ops[1].visit(this);
    sb.append(" DAY)");
    return false;
  }

  @Override
  public boolean visit(Date_trunc t) {
    Tree[] ops = t.getOperands();
    // The unit must evaluate without a row. shouldUseDateTime decides whether the value is
    // truncated as DATETIME or cast to DATE for DATE_TRUNC.
    String temporal = ops[0].evalStr(null).toString();
    // The match ignores case, so 'week' and 'WEEK' both become WEEK(MONDAY). Every other unit is
    // appended exactly as given.
    boolean isWeek = TimestampParser.Truncations.WEEK.toString().equalsIgnoreCase(temporal);
    if (shouldUseDateTime(temporal)) {
      sb.append("DATETIME_TRUNC(DATETIME(");
      ops[1].visit(this);
      sb.append(")");
    } else {
      sb.append("DATE_TRUNC(");
      castDate(ops[1], Field.Type.DATE);
    }
    sb.append(", ");
    if (isWeek) {
      temporal = "WEEK(MONDAY)"; // Because BigQuery != Hive for weeks!
    }
    sb.append(temporal);
    sb.append(")");
    return false;
  }
 

  @Override
  public boolean visit(Add_months t) {
    Tree[] ops = t.getOperands();
    // A third operand is a format, and the shifted date is then wrapped in FORMAT_DATE with the
    // converted pattern.
    boolean hasFormat = ops.length == 3;
    if (hasFormat) {
      sb.append("FORMAT_DATE('").append(formatDate(t.getOperand(2))).append("', ");
    }
    sb.append("DATE_ADD(");
    castDate(ops[0], Field.Type.DATE);
    sb.append(", INTERVAL ");
    ops[1].visit(this);
    sb.append(" MONTH)");
    if (hasFormat) {
      sb.append(")");
    }
    return false;
  }

  @Override
  public boolean visit(Date_sub t) {
    Tree[] ops = t.getOperands();
    sb.append("DATE_SUB(");
    castDate(ops[0], Field.Type.DATE);
    sb.append(", INTERVAL ");
    ops[1].visit(this);
    sb.append(" DAY)");
    return false;
  }

  @Override
  public boolean visit(Datediff t) {
    Tree[] ops = t.getOperands();
    // Both operands become DATEs. The day count keeps the operand order, so the first operand
    // minus the second.
    sb.append("DATE_DIFF(");
    castDate(ops[0], Field.Type.DATE);
    sb.append(", ");
    castDate(ops[1], Field.Type.DATE);
    sb.append(", DAY)");
    return false;
  }

  @Override
  public boolean visit(Hour t) {
    // Time parts pass true so the operand is made a TIMESTAMP; date parts below pass false and use
    // DATE.
    return extractDateOrTimestamp("HOUR", t, true);
  }

  @Override
  public boolean visit(Second t) {
    return extractDateOrTimestamp("SECOND", t, true);
  }

  @Override
  public boolean visit(Minute t) {
    return extractDateOrTimestamp("MINUTE", t, true);

  }

  @Override
  public boolean visit(Year t) {
    return extractDateOrTimestamp("YEAR", t, false);
  }

  @Override
  public boolean visit(Weekofyear t) {
    // ISOWEEK numbers weeks by the ISO rule, with weeks starting on Monday.
    return extractDateOrTimestamp("ISOWEEK", t, false);
  }

  @Override
  public boolean visit(Quarter t) {
    return extractDateOrTimestamp("QUARTER", t, false);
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
    return extractDateOrTimestamp("DAY", t, false);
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
  public boolean visit(Rand t) {
    // Rand and Random both emit an argument-free RAND(), so any seed operand is not written.
    sb.append("RAND()");
    return false;
  }

  @Override
  public boolean visit(Random t) {
    sb.append("RAND()");
    return false;
  }

  @Override
  public boolean visit(Regexp_extract t) {
    // The third operand is appended as text followed by " + 1", shifting the group index up by
    // one.
    sb.append("REGEXP_EXTRACT(");
    t.getOperand(0).visit(this);
    sb.append(", ");
    t.getOperand(1).visit(this);
    if (t.getOperands().length > 2) {
      // Hive starts at 0 !
      sb.append(", ");
      t.getOperand(2).visit(this);
      sb.append(" + 1");
    }
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Next_day t) {
    // The date is truncated to the start of a week that begins on the requested day, and one week
    // is added. A constant day name is mapped by Next_day.getStringDayOfWeek, and other operands
    // are visited as written.
    sb.append("DATE_ADD(DATE_TRUNC(");
    castFieldAs(t.getOperand(0), "DATE");
    sb.append(", WEEK(");
    Tree day = t.getOperand(1);
    if (day instanceof ValStr) {
      String cste = Next_day.getStringDayOfWeek(((ValStr) day).getValue());
      sb.append(cste);
    } else {
      t.getOperand(1).visit(this);
    }
    sb.append(")), INTERVAL 1 WEEK)");
    return false;
  }

  @Override
  public boolean visit(Last_day lastDay) {
    // The date is moved a month ahead and truncated to the first of that month, then one day is
    // subtracted. Extracting DAY gives the month's length, e.g. 29 for any February day in a leap
    // year.
    sb.append("EXTRACT(DAY FROM DATE_SUB(DATE_TRUNC(DATE_ADD(");
    Tree operand = lastDay.getOperand(0);
    boolean isDate = operand.getFieldType() == Field.Type.DATE;
    if (!isDate) {
      sb.append("CAST(");
    }
    operand.visit(this);
    if (!isDate) {
      sb.append(" AS DATE)");
    }
    sb.append(", INTERVAL 1 MONTH), MONTH), INTERVAL 1 DAY))");
    return false;
  }

  @Override
  public boolean visit(Abs t) {
    Tree[] ops = t.getOperands();
    // The absolute value is always cast to FLOAT64, whatever the operand type.
    sb.append("CAST (ABS (");
    ops[0].visit(this);
    sb.append(")");
    sb.append(" AS FLOAT64 )");
    return false;
  }

  @Override
  public boolean visit(Split t) {
    Tree[] ops = t.getOperands();
    sb.append("SPLIT(");
    ops[0].visit(this);
    sb.append(", ");
    ops[1].visit(this);
    sb.append(")");
    // A third operand indexes the array with OFFSET, which counts from zero.
    if (ops.length == 3) {
      sb.append("[ OFFSET(");
      ops[2].visit(this);
      sb.append(") ]");
    }
    return false;
  }

  @Override
  public boolean visit(Percentile tree) {
    // PERCENTILE_CONT is written as an analytic function with an empty OVER(), so it spans all
    // rows.
    sb.append("PERCENTILE_CONT(");
    Tree[] operands = tree.getOperands();
    operands[0].visit(this);
    sb.append(", ");
    operands[1].visit(this);
    sb.append(") ");
    sb.append("OVER() ");
    return false;
  }

  @Override
  public boolean visit(Percentile_approx tree) {
    sb.append("CAST (");
    // APPROX_QUANTILES with 100 returns 101 boundaries, so fraction p maps to offset 100 * p: 0.25
    // gives OFFSET(25). The picked value is cast to NUMERIC.
    sb.append(" APPROX_QUANTILES (");
    Tree[] operands = tree.getOperands();
    operands[0].visit(this);
    sb.append(", 100");
    sb.append(") ");
    sb.append("[OFFSET(CAST (100 * ");
    operands[1].visit(this);
    sb.append(" AS INT64))]");
    sb.append(" AS ").append(opCastType(Field.Type.DOUBLE)).append(")");
    return false;
  }

  @Override
  protected boolean extractDateOrTimestamp(String functionName, FuncTree func,
      boolean asTimestamp) {
    Tree[] ops = func.getOperands();
    // For example, Hour(ts) becomes EXTRACT(HOUR FROM ts) when ts is already a TIMESTAMP, and
    // EXTRACT(HOUR FROM TIMESTAMP(ts)) otherwise.
    sb.append("EXTRACT(").append(functionName).append(" FROM ");
    // Time parts are extracted from a TIMESTAMP, date parts from a DATE
    if (asTimestamp) {
      castDate(ops[0], Field.Type.TIMESTAMP);
    } else {
      castDate(ops[0], Field.Type.DATE);
    }

    sb.append(")");
    return false;
  }

  private void castDate(Tree operator, Field.Type type) {
    // No conversion is written when the operand already has the wanted type or is a date function.
    // Otherwise the type's string form wraps it, e.g. DATE(col).
    Field.Type fieldType = operator.getFieldType();
    if (operator.isDateFunction() || fieldType == type) {
      operator.visit(this);
      return;
    }
    sb.append(type).append("(");
    operator.visit(this);
    sb.append(")");
  }

  @Override
  protected String opCastType(Field.Type type) {
    // TIMESTAMP maps to DATETIME, all four integer widths to INT64, FLOAT and DOUBLE to NUMERIC,
    // and any other type to its own name.
    switch (type) {
      case BOOLEAN:
        return "BOOL";
      case TIMESTAMP:
        return "DATETIME";
      case TINYINT:
      case SMALLINT:
      case INT:
      case BIGINT:
        return "INT64";
      case FLOAT:
      case DOUBLE:
        return "NUMERIC";
      default:
        return type.toString();
    }
  }

  @Override
  public String formatDate(String stdFormat) {
    // The replacements are case-sensitive, so MM is month and mm is minute. For example,
    // "yyyy-MM-dd HH:mm:ss" becomes "%E4Y-%m-%d %H:%M:%S", and any pattern letters not listed pass
    // through unchanged.
    return stdFormat
      .replaceAll("yyyy", "%E4Y")
      .replaceAll("MM", "%m")
      .replaceAll("dd", "%d")
      .replaceAll("HH", "%H")
      .replaceAll("mm", "%M")
      .replaceAll("ss", "%S");
  }


}
