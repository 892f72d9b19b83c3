/*
 * Translates the library's expression trees into Oracle SQL text by overriding the Hive
 * converter's rendering one node type at a time. Each visit method appends text to the shared
 * builder sb and renders nested operands in place by calling visit(this) on them, so output order
 * follows the order of the append calls. Date and time arguments go through castFieldAs, which
 * turns constants into TO_DATE or TO_TIMESTAMP calls and leaves other operands to the inherited
 * cast. Type names come from opCastType and date unit keywords from formatDate. Conditions check
 * context, meaning whether the clause is WHERE and whether the node is the root, to decide whether
 * they need a CASE wrapper.
 */
package io.lornelix.jdbc.external.oracle;

import io.lornelix.Field;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalTable;
import io.lornelix.jdbc.external.hive.HiveConverter;
import io.lornelix.tree.OpBool;
import io.lornelix.tree.OpCast;
import io.lornelix.tree.Tree;
import io.lornelix.tree.ValStr;
import io.lornelix.tree.func.Abs;
import io.lornelix.tree.func.Add_months;
import io.lornelix.tree.func.Ceil;
import io.lornelix.tree.func.Ceiling;
import io.lornelix.tree.func.Char_length;
import io.lornelix.tree.func.Coalesce;
import io.lornelix.tree.func.Concat;
import io.lornelix.tree.func.Concat_ws;
import io.lornelix.tree.func.Cos;
import io.lornelix.tree.func.Current_database;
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
import io.lornelix.tree.func.Floor;
import io.lornelix.tree.func.From_unixtime;
import io.lornelix.tree.func.Hex;
import io.lornelix.tree.func.Hour;
import io.lornelix.tree.func.If;
import io.lornelix.tree.func.Instr;
import io.lornelix.tree.func.Is_not_null;
import io.lornelix.tree.func.Is_null;
import io.lornelix.tree.func.Isnotnull;
import io.lornelix.tree.func.Isnull;
import io.lornelix.tree.func.Last_day;
import io.lornelix.tree.func.Locate;
import io.lornelix.tree.func.Log10;
import io.lornelix.tree.func.Minute;
import io.lornelix.tree.func.Month;
import io.lornelix.tree.func.Months_between;
import io.lornelix.tree.func.Next_day;
import io.lornelix.tree.func.Nvl;
import io.lornelix.tree.func.Percentile;
import io.lornelix.tree.func.Percentile_approx;
import io.lornelix.tree.func.Pmod;
import io.lornelix.tree.func.Pow;
import io.lornelix.tree.func.Power;
import io.lornelix.tree.func.Quarter;
import io.lornelix.tree.func.Rand;
import io.lornelix.tree.func.Random;
import io.lornelix.tree.func.Regexp_extract;
import io.lornelix.tree.func.Regexp_replace;
import io.lornelix.tree.func.Round;
import io.lornelix.tree.func.Second;
import io.lornelix.tree.func.Sign;
import io.lornelix.tree.func.Sin;
import io.lornelix.tree.func.Split;
import io.lornelix.tree.func.Sqrt;
import io.lornelix.tree.func.Substring;
import io.lornelix.tree.func.Tan;
import io.lornelix.tree.func.To_date;
import io.lornelix.tree.func.Trunc;
import io.lornelix.tree.func.Unhex;
import io.lornelix.tree.func.Unix_timestamp;
import io.lornelix.tree.func.Weekofyear;
import io.lornelix.tree.func.Year;

/**
 * Most overrides return false once they have rendered their own operands; the quoted branch of the
 * ValStr override returns true.
 */
public class OracleConverter extends HiveConverter {

  public OracleConverter(Dialect dialect, ExternalTable externalTable) {
    super(dialect, externalTable);
  }

  @Override
  public boolean visit(Abs t) {
    Tree ops[] = t.getOperands();
    sb.append("ABS (");
    ops[0].visit(this);
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Ceil tree) {
    Tree[] operands = tree.getOperands();
    // The ceiling result is cast to the INTEGER type that opCastType maps INT to.
    sb.append("CAST(CEIL(");
    operands[0].visit(this);
    sb.append(") AS ");
    sb.append(opCastType(Field.Type.INT));
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Ceiling tree) {
    // Delegates to the Ceil overload, so both function names produce the same SQL.
    return visit((Ceil) tree);
  }

  @Override
  public boolean visit(Char_length t) {
    sb.append("LENGTH(");
    t.getOperand(0).visit(this);
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Coalesce t) {
    return coalesce(t);
  }

  @Override
  public boolean visit(Concat c) {
    // substitute CONCAT with ||, since CONCAT can accept exactly two parameters
    for (int i = 0; i < c.getOperands().length - 1; i++) {
      c.getOperand(i).visit(this);
      sb.append(" || ");
    }
    c.getOperand(c.getOperands().length - 1).visit(this);
    return false;
  }

  @Override
  public boolean visit(Concat_ws t) {
    // Operand 0 is the separator, and it is repeated between each pair of values. For operands
    // [sep, a, b, c] the loop emits a || sep || b || sep ||, and the final line adds c. With only
    // a separator and one value, the loop does not run and just that value is emitted.
    Tree[] operands = t.getOperands();
    for (int i = 1; i < operands.length - 1; i++) {
      operands[i].visit(this);
      sb.append(" || ");
      operands[0].visit(this);
      sb.append(" || ");
    }
    operands[operands.length - 1].visit(this);
    return false;
  }

  @Override
  public boolean visit(OpCast t) {
    // Constant values cast to DATE or TIMESTAMP are parsed with fixed masks instead of a plain
    // CAST. All other casts use the Oracle type name from opCastType.
    if (t.getFieldType() == Field.Type.DATE && t.op1.isConstant()) {
      toDate(t.op1);
      return false;
    }
    if (t.getFieldType() == Field.Type.TIMESTAMP && t.op1.isConstant()) {
      toTimestamp(t.op1);
      return false;
    }

    sb.append("CAST(");
    t.op1.visit(this);
    sb.append(" AS ");
    sb.append(opCastType(t.getFieldType()));
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Cos t) {
    sb.append("CAST(COS(");
    t.getOperand(0).visit(this);
    sb.append(") AS ");
    sb.append(opCastType(Field.Type.DOUBLE));
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Current_database t) {
    // Reports the session's current schema as the database name.
    sb.append("sys_context( 'userenv', 'current_schema')");
    return false;
  }

  @Override
  public boolean visit(Current_date t) {
    sb.append("CURRENT_DATE");
    return false;
  }

  @Override
  public boolean visit(Current_timestamp t) {
    sb.append("CURRENT_TIMESTAMP");
    return false;
  }

  @Override
  public boolean visit(Current_user t) {
    // The padding spaces keep the bare keyword apart from whatever text sits next to it in the
    // builder.
    sb.append(" USER ");
    return false;
  }

  @Override
  public boolean visit(Floor tree) {
    Tree[] operands = tree.getOperands();
    sb.append("CAST(FLOOR(");
    operands[0].visit(this);
    sb.append(") AS ");
    sb.append(opCastType(Field.Type.INT));
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Hex t) {
    // RAWTOHEX renders the operand as hexadecimal, and Unhex further down uses HEXTORAW for the
    // reverse direction.
    sb.append("RAWTOHEX(");
    t.getOperand(0).visit(this);
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(If t) {
    // The three operands are the condition, the value when true and the value when false; each is
    // parenthesised inside a searched CASE.
    sb.append("CASE WHEN (");
    t.getOperand(0).visit(this);
    sb.append(") THEN (");
    t.getOperand(1).visit(this);
    sb.append(") ELSE (");
    t.getOperand(2).visit(this);
    sb.append(") END");

    return false;
  }

  @Override
  public boolean visit(ValStr tree) {
    // Strings that Constants treats as the null value become the NULL_VALUE token and are not
    // quoted. Other strings are quoted with embedded quotes doubled, so it's becomes 'it''s'.
    Str s = tree.castToString();
    if (Constants.isNullValue(s)) {
      sb.append(Constants.NULL_VALUE);
      return false;
    }
    sb.append("'");
    sb.append(s.toString().replace("'", "''"));
    sb.append("'");
    return true;
  }

  @Override
  public boolean visit(Instr t) {
    // The two trailing 1s make INSTR search from position 1 for the first occurrence. The result
    // is cast to INTEGER.
    sb.append("CAST(INSTR(");
    t.getOperand(0).visit(this);
    sb.append(", ");
    t.getOperand(1).visit(this);
    sb.append(", 1, 1) AS ");
    sb.append(opCastType(Field.Type.INT));
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Locate t) {
    // Hive-style locate takes the substring first and the searched string second, so the operands
    // are swapped for INSTR. For example, locate('b', s) renders as INSTR(s, 'b', 1, 1).
    sb.append("CAST(INSTR(");
    t.getOperand(1).visit(this);
    sb.append(", ");
    t.getOperand(0).visit(this);
    sb.append(", ");
    // An optional third operand gives the starting position.
    if (t.getOperands().length > 2) {
      t.getOperand(2).visit(this);
    } else
      // default is 1
      sb.append("1");
    sb.append(", 1) AS ");
    sb.append(opCastType(Field.Type.INT));
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(OpBool t) {
    // For a stand-alone OpBool operator we need to include CASE WHEN
    // construction
    if (!context.isWhere() && context.getRoot() == t) {
      sb.append("(CASE WHEN ");
      super.visit(t);
      sb.append(" THEN 1 ELSE 0 END)");
      return false;
    }
    return super.visit(t);
  }

  @Override
  public boolean visit(Isnull t) {
    // The opening and closing halves of the CASE wrapper test the same condition, so they are
    // always emitted together or not at all. The same applies to Isnotnull below.
    if (!context.isWhere() && context.getRoot() == t) {
      sb.append("(CASE WHEN (");
    }
    t.getOperand(0).visit(this);
    sb.append(" IS NULL ");
    if (!context.isWhere() && context.getRoot() == t) {
      sb.append(") THEN 1 ELSE 0 END)");
    }
    return false;
  }

  @Override
  public boolean visit(Isnotnull t) {
    if (!context.isWhere() && context.getRoot() == t) {
      sb.append("(CASE WHEN (");
    }
    t.getOperand(0).visit(this);
    sb.append(" IS NOT NULL ");
    if (!context.isWhere() && context.getRoot() == t) {
      sb.append(") THEN 1 ELSE 0 END)");
    }
    return false;
  }

  @Override
  public boolean visit(Is_null t) {
    // Delegates to the Isnull overload, so the underscore and non-underscore names render
    // identically.
    return visit((Isnull) t);
  }

  @Override
  public boolean visit(Is_not_null t) {
    return visit((Isnotnull) t);
  }

  @Override
  public boolean visit(Log10 t) {
    Tree[] ops = t.getOperands();
    // In Oracle's two-argument LOG, the base comes first. The operand is cast to BINARY_DOUBLE
    // through castFieldAs before the logarithm is taken.
    sb.append("CAST(LOG(10, ");
    castFieldAs(ops[0], opCastType(Field.Type.DOUBLE));
    sb.append(") AS ");
    sb.append(opCastType(Field.Type.DOUBLE));
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Nvl t) {
    sb.append("CAST(NVL(");
    t.getOperand(0).visit(this);
    sb.append(", ");
    t.getOperand(1).visit(this);
    // The result is cast to the first operand's type, so the replacement value cannot change the
    // column type.
    sb.append(") AS ").append(opCastType(t.getOperand(0).getFieldType()));
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Pmod t) {
    sb.append("CAST(");
    // The modulo expression itself comes from the inherited positiveMod; here it is only wrapped
    // in a cast to INTEGER.
    positiveMod(t.getOperands());
    sb.append(" AS ");
    sb.append(opCastType(Field.Type.INT));
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Pow t) {
    Tree[] ops = t.getOperands();
    sb.append("CAST(POWER(");
    ops[0].visit(this);
    sb.append(", ");
    ops[1].visit(this);
    sb.append(") AS ");
    sb.append(opCastType(Field.Type.DOUBLE));
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Power t) {
    return visit((Pow) t);
  }

  @Override
  public boolean visit(Rand t) {
    // dbms_random.value returns a number in the range from 0 up to 1, and the result is cast to
    // BINARY_DOUBLE.
    sb.append("CAST(dbms_random.value AS ");
    sb.append(opCastType(Field.Type.DOUBLE));
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Random t) {
    return visit((Rand) t);
  }

  @Override
  public boolean visit(Regexp_extract t) {
    sb.append("REGEXP_SUBSTR(");
    t.getOperand(0).visit(this);
    sb.append(", ");
    t.getOperand(1).visit(this);
    // A third operand is a group index. It fills REGEXP_SUBSTR's subexpression slot after position
    // 1, occurrence 1 and NULL match flags. Without it, the whole match is returned.
    if (t.getOperands().length > 2) {
      sb.append(", 1, 1, NULL, ");
      t.getOperand(2).visit(this);
    }
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Regexp_replace t) {
    sb.append("REGEXP_REPLACE(");
    t.getOperand(0).visit(this);
    sb.append(", ");
    t.getOperand(1).visit(this);
    sb.append(", ");
    t.getOperand(2).visit(this);
    // A fourth operand is turned into a 1-based start position by adding 1, so 0 starts the search
    // at the first character.
    if (t.getOperands().length > 3) {
      sb.append(", 1 + ");
      t.getOperand(3).visit(this);
    }
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Round tree) {
    Tree[] operands = tree.getOperands();
    sb.append("CAST(ROUND(");
    operands[0].visit(this);
    // An optional second operand gives the number of decimal places; without it, ROUND rounds to a
    // whole number.
    if (operands.length > 1) {
      sb.append(", ");
      operands[1].visit(this);
    }
    sb.append(") AS ");
    sb.append(opCastType(Field.Type.DOUBLE));
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Sign t) {
    Tree[] ops = t.getOperands();
    sb.append("CAST(SIGN(");
    ops[0].visit(this);
    sb.append(") AS ");
    sb.append(opCastType(Field.Type.DOUBLE));
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Sin t) {
    sb.append("CAST(SIN(");
    t.getOperand(0).visit(this);
    sb.append(") AS ");
    sb.append(opCastType(Field.Type.DOUBLE));
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Split t) {
    // Subexpression 1 of the pattern captures the text before the next delimiter, and TRIM strips
    // the spaces around that piece.
    sb.append("TRIM(REGEXP_SUBSTR(");
    t.getOperand(0).visit(this);
    sb.append(", '([^");
    // The delimiter is rendered into a scratch builder so its surrounding quotes can be stripped
    // and the bare text placed inside a regex character class. For example, ',' renders as "','",
    // becomes ",", and yields '([^,]*)(,|$)'. The shared builder must be restored before anything else is
    // appended.
    StringBuilder savedSb = sb;
    sb = new StringBuilder();
    t.getOperand(1).visit(this);
    String s = sb.toString();
    sb = savedSb;
    // Only a rendered value that begins with a quote has its first and last characters removed. A
    // non-literal delimiter is inserted exactly as it was rendered.
    if (s.startsWith("'")) {
      s = s.substring(1, s.length() - 1);
    }
    sb.append(s);
    sb.append("]*)(");
    sb.append(s);
    sb.append("|$)', 1, ");
    // The optional third operand is a 0-based piece index that becomes an occurrence number by
    // adding 1. For example, index 2 selects the third piece, and when the operand is missing the
    // first piece is selected.
    if (t.getOperands().length < 3)
      sb.append("1");
    else {
      t.getOperand(2).visit(this);
      sb.append(" + 1 ");
    }
    sb.append(", NULL, 1))");
    return false;
  }

  @Override
  public boolean visit(Sqrt t) {
    sb.append("CAST(SQRT(");
    t.getOperand(0).visit(this);
    sb.append(") AS ");
    sb.append(opCastType(Field.Type.DOUBLE));
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Substring t) {
    Tree ops[] = t.getOperands();
    sb.append("SUBSTR(");
    ops[0].visit(this);
    sb.append(", ");
    ops[1].visit(this);
    // The third operand, the length, is optional; without it, SUBSTR runs to the end of the
    // string.
    if (ops.length > 2) {
      sb.append(", ");
      ops[2].visit(this);
    }
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Tan t) {
    sb.append("CAST(TAN(");
    t.getOperand(0).visit(this);
    sb.append(") AS ");
    sb.append(opCastType(Field.Type.DOUBLE));
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Unhex t) {
    sb.append("HEXTORAW(");
    t.getOperand(0).visit(this);
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Add_months t) {
    Tree[] ops = t.getOperands();
    // A third operand is treated as an output format, which wraps the shifted date in TO_CHAR.
    boolean hasFormat = ops.length == 3;
    if (hasFormat)
      sb.append("TO_CHAR(");
    sb.append("ADD_MONTHS(");
    castFieldAs(ops[0], "DATE");
    sb.append(", ");
    ops[1].visit(this);
    sb.append(")");
    if (hasFormat) {
      sb.append(", ");
      ops[2].visit(this);
      sb.append(")");
    }
    return false;
  }

  @Override
  public boolean visit(Date_trunc t) {
    // Date_trunc takes the unit first and the timestamp second, which is the reverse of Trunc
    // below. A constant unit is mapped through formatDate and quoted inline, while a non-constant
    // unit is rendered as an expression.
    sb.append("TRUNC(");
    castFieldAs(t.getOperand(1), "TIMESTAMP");
    sb.append(", ");
    Tree format = t.getOperand(0);
    if (format.isConstant()) {
      sb.append("'").append(quoteLiteral(formatDate(format))).append("'");
    } else
      format.visit(this);
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Trunc t) {
    sb.append("TRUNC(");
    castFieldAs(t.getOperand(0), "TIMESTAMP");
    sb.append(", ");
    Tree format = t.getOperand(1);
    if (format.isConstant()) {
      sb.append("'").append(quoteLiteral(formatDate(format))).append("'");
    } else
      format.visit(this);
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Datediff t) {
    // Subtracting one Oracle DATE from another yields a number of days, so the difference is
    // already the day count.
    sb.append("(");
    castFieldAs(t.getOperand(0), "DATE");
    sb.append(" - ");
    castFieldAs(t.getOperand(1), "DATE");
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Date_add t) {
    sb.append("(");
    castFieldAs(t.getOperand(0), "DATE");
    // The day count is turned into a day interval, so 5 produces NUMTODSINTERVAL(5, 'DAY').
    sb.append(" + NUMTODSINTERVAL(");
    t.getOperand(1).visit(this);
    sb.append(", 'DAY'))");
    return false;
  }

  @Override
  public boolean visit(Date_sub t) {
    sb.append("(");
    castFieldAs(t.getOperand(0), "DATE");
    // This mirrors Date_add, but subtracts the interval instead of adding it.
    sb.append(" - NUMTODSINTERVAL(");
    t.getOperand(1).visit(this);
    sb.append(", 'DAY'))");
    return false;
  }

  @Override
  public boolean visit(Minute t) {
    sb.append("EXTRACT(MINUTE FROM ");
    castFieldAs(t.getOperand(0), "TIMESTAMP");
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Second t) {
    sb.append("EXTRACT(SECOND FROM ");
    castFieldAs(t.getOperand(0), "TIMESTAMP");
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Month t) {
    sb.append("EXTRACT(MONTH FROM ");
    castFieldAs(t.getOperand(0), "TIMESTAMP");
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Year t) {
    sb.append("EXTRACT(YEAR FROM ");
    castFieldAs(t.getOperand(0), "TIMESTAMP");
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Day t) {
    sb.append("EXTRACT(DAY FROM ");
    castFieldAs(t.getOperand(0), "TIMESTAMP");
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Dayofmonth t) {
    return visit((Day) t);
  }

  @Override
  public boolean visit(Weekofyear t) {
    // The ISO week number comes back from TO_CHAR as text, so it is cast to INTEGER.
    sb.append("CAST(TO_CHAR(");
    castFieldAs(t.getOperand(0), "DATE");
    // With the 'IW' model, weeks follow ISO numbering and start on Monday.
    sb.append(", 'IW') AS INTEGER)");
    return false;
  }

  @Override
  public boolean visit(Quarter t) {
    sb.append("CAST(TO_CHAR(");
    castFieldAs(t.getOperand(0), "DATE");
    // The 'Q' model gives the quarter as text from 1 to 4, which is then cast to INTEGER.
    sb.append(", 'Q') AS INTEGER)");
    return false;
  }

  @Override
  public boolean visit(Hour t) {
    sb.append("EXTRACT(HOUR FROM ");
    castFieldAs(t.getOperand(0), "TIMESTAMP");
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Date_format t) {
    sb.append("TO_CHAR(");
    castFieldAs(t.getOperand(0), "TIMESTAMP");
    sb.append(", ");
    if (t.getOperand(1).isConstant()) {
      // Java-style pattern letters are rewritten into Oracle's. mm becomes MI before HH becomes
      // HH24, so yyyy-MM-dd HH:mm:ss turns into yyyy-MM-dd HH24:MI:ss. Non-constant patterns are
      // emitted unchanged.
      String pattern = t.getOperand(1).evalStr(null).toString().replace("mm", "MI").replace("HH", "HH24");
      sb.append("'").append(quoteLiteral(pattern)).append("'");
    } else
      t.getOperand(1).visit(this);
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Last_day t) {
    // The result is the day number of the last day in the month, so any date in a 30-day month
    // yields 30.
    sb.append("EXTRACT(DAY FROM LAST_DAY(");
    castFieldAs(t.getOperand(0), "DATE");
    sb.append("))");
    return false;
  }

  @Override
  public boolean visit(Months_between t) {
    sb.append("CAST(MONTHS_BETWEEN(");
    castFieldAs(t.getOperand(0), "DATE");
    sb.append(", ");
    castFieldAs(t.getOperand(1), "DATE");
    sb.append(") AS ").append(opCastType(Field.Type.DOUBLE)).append(")");
    return false;
  }

  @Override
  public boolean visit(Next_day t) {
    sb.append("NEXT_DAY(");
    castFieldAs(t.getOperand(0), "DATE");
    sb.append(", ");
    if (t.getOperand(1).isConstant()) {
      // A constant day argument is passed through Next_day.getStringDayOfWeek before it is quoted;
      // a non-constant one is rendered as an expression.
      String stringDayOfWeek = Next_day.getStringDayOfWeek(t.getOperand(1).evalStr(null).toString());
      sb.append("'").append(quoteLiteral(stringDayOfWeek)).append("'");
    } else
      t.getOperand(1).visit(this);
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(To_date tree) {
    Tree operand = tree.getOperand(0);
    // Non-constant operands are simply cast to DATE. For constants, the whole call is evaluated
    // and the result is written as a literal.
    if (!operand.isConstant()) {
      castFieldAs(operand, "DATE");
      return false;
    }
    String val = tree.evalStr(null).toString();
    sb.append("TO_DATE('").append(val.replace("'", "''")).append("', '");
    // A value of up to 10 characters gets the date-only mask, which is itself 10 characters.
    // Anything longer is parsed with a 24-hour time part.
    if (val.length() > 10) {
      sb.append("yyyy-MM-dd HH24:mi:ss");
    } else {
      sb.append("yyyy-MM-dd");
    }
    sb.append("')");
    return false;
  }

  @Override
  public boolean visit(From_unixtime tree) {
    Tree[] ops = tree.getOperands();
    boolean hasFormat = ops.length == 2;
    if (hasFormat)
      sb.append("TO_CHAR(");
    // The seconds are added as an interval to the start of the Unix epoch, so 86400 yields the
    // next day at midnight. A second operand wraps the result in TO_CHAR with that format.
    sb.append("TO_DATE('1970-01-01','YYYY-MM-DD') + NUMTODSINTERVAL(");
    ops[0].visit(this);
    sb.append(",'SECOND')");
    if (hasFormat) {
      sb.append(", ");
      ops[1].visit(this);
      sb.append(")");
    }
    return false;
  }

  @Override
  public boolean visit(Percentile tree) {
    // Hive-style percentile takes the column first and the fraction second. Oracle puts the
    // fraction in the call and the column in the ORDER BY clause.
    sb.append("CAST(PERCENTILE_CONT(");
    Tree[] operands = tree.getOperands();
    operands[1].visit(this);
    sb.append(") WITHIN GROUP (ORDER BY ");
    operands[0].visit(this);
    sb.append(") AS BINARY_DOUBLE)");
    return false;
  }

  @Override
  public boolean visit(Percentile_approx tree) {
    // This uses the same operand swap as Percentile above, but without a cast on the result.
    sb.append("APPROX_PERCENTILE(");
    Tree[] operands = tree.getOperands();
    operands[1].visit(this);
    sb.append(") WITHIN GROUP (ORDER BY ");
    operands[0].visit(this);
    sb.append(")");
    return false;
  }

  @Override
  public boolean visit(Unix_timestamp t) {
    Tree[] ops = t.getOperands();
    sb.append("((");
    // With no operands, the current date is measured.
    if (ops.length == 0) {
      sb.append("CURRENT_DATE");
    } else {
      castFieldAs(ops[0], "DATE");
    }
    // The date difference is in days, so multiplying by 86400 converts it to seconds. For example,
    // 1.5 days gives 129600.
    sb.append(" - TO_DATE('1970-01-01','YYYY-MM-DD')) * 60 * 60 * 24)");
    return false;
  }

  private static String quoteLiteral(String value) {
    // Doubles single quotes so the value can be placed inside a quoted literal; a null value is
    // returned as null.
    return value == null ? null : value.replace("'", "''");
  }

  private void toDate(Tree operator) {
    sb.append("TO_DATE(");
    operator.visit(this);
    // The rendered operand is parsed with a fixed year-month-day mask.
    sb.append(", '").append("yyyy-MM-dd").append("')");
  }

  private void toTimestamp(Tree operator) {
    sb.append("TO_TIMESTAMP(");
    operator.visit(this);
    // The rendered operand is parsed with a fixed date and 24-hour time mask.
    sb.append(", 'yyyy-MM-dd HH24:mi:ss')");
  }

  @Override
  protected void castFieldAs(Tree operator, String type) {
    // Only constants whose target type is DATE or TIMESTAMP, matched ignoring case, become parsing
    // calls. Every other operator and type falls through to the inherited cast.
    if (operator.isConstant()) {
      boolean isDate = "DATE".equalsIgnoreCase(type);
      boolean isTimestamp = "TIMESTAMP".equalsIgnoreCase(type);
      if (isDate) {
        toDate(operator);
        return;
      }
      if (isTimestamp) {
        toTimestamp(operator);
        return;
      }
    }
    super.castFieldAs(operator, type);
  }

  @Override
  protected String opCastType(Field.Type type) {
    // All integer widths and BOOLEAN map to INTEGER, and STRING maps to a 255-character VARCHAR.
    // Any other type uses its enum name, so DATE renders as DATE.
    switch (type) {
      case BIGINT:
      case INT:
      case SMALLINT:
      case TINYINT:
      case BOOLEAN:
        return "INTEGER";
      case FLOAT:
        return "BINARY_FLOAT";
      case DOUBLE:
        return "BINARY_DOUBLE";
      case STRING:
        return "VARCHAR(255)";
      default:
        return type.toString();
    }
  }

  @Override
  public String formatDate(String val) {
    // Known unit keywords are matched ignoring case and mapped to Oracle format models. For
    // example, week becomes WW, while an unmatched value such as MONTH is returned unchanged.
    if ("QUARTER".equalsIgnoreCase(val))
      return "Q";
    else if ("WEEK".equalsIgnoreCase(val))
      return "WW";
    else if ("DAY".equalsIgnoreCase(val))
      return "DD";
    else if ("HOUR".equalsIgnoreCase(val))
      return "HH24";
    else if ("MINUTE".equalsIgnoreCase(val))
      return "MI";
    else
      return val;
  }
}
