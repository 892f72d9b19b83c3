package io.lornelix.jdbc.external;

import io.lornelix.Field;
import io.lornelix.jdbc.JDBCDelegation;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.OpCast;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;
import io.lornelix.tree.func.Is_not_null;
import io.lornelix.tree.func.Is_null;
import io.lornelix.tree.func.Isnotnull;
import io.lornelix.tree.func.Isnull;

import java.util.HashMap;
import java.util.Map;

/**
 * Writes a tree in the SQL of an external database. Each converter appends to sb while it visits;
 * the dialect takes the text with getResult and starts the next expression with reset.
 */
public abstract class AbstractConverter implements ConverterVisitor {

  protected StringBuilder sb = new StringBuilder();
  protected final Dialect dialect;
  /**
   * The tables of the statement that have an alias, by alias.
   */
  protected final Map<String, ExternalTable> aliases = new HashMap<>();
  protected final Context context = new Context();

  /**
   * Where the converter writes: the expression at the root of the current item, and whether the
   * item is a condition (WHERE or HAVING).
   */
  public static class Context {
    private Tree root;
    private boolean where;

    public Tree getRoot() {
      return root;
    }

    public void setRoot(final Tree root) {
      this.root = root;
    }

    public boolean isWhere() {
      return where;
    }

    public void setWhere(final boolean where) {
      this.where = where;
    }
  }

  protected AbstractConverter(final Dialect dialect, final ExternalTable table) {
    this.dialect = dialect;
    if (table != null) {
      addAlias(table);
    }
  }

  public Context getContext() {
    return context;
  }

  public void reset() {
    sb.setLength(0);
  }

  public String getResult() {
    return sb.toString();
  }

  public void addAlias(final ExternalTable t) {
    if (t != null && t.getAlias() != null) {
      aliases.put(t.getAlias().getAlias(), t);
    }
  }

  public void addName(final StringBuilder sb, final String name) {
    dialect.addName(sb, name);
  }

  /**
   * Whether a select of all fields names each field rather than writing *.
   */
  public boolean sendFieldNameForSelectAll() {
    return false;
  }

  /**
   * Default translation: the tree as written in the statement.
   */
  @Override
  public boolean visit(final Tree tree) {
    sb.append(tree.getSource());
    return true;
  }

  /**
   * x IS NULL is written as isnull(x).
   */
  @Override
  public boolean visit(final Is_null tree) {
    return visit((Isnull) tree);
  }

  @Override
  public boolean visit(final Is_not_null tree) {
    return visit((Isnotnull) tree);
  }

  /**
   * The name of a date unit or a date pattern in this database; unchanged by default.
   */
  public String formatDate(final String format) {
    return format;
  }

  /**
   * The date pattern given as a constant operand, in this database.
   */
  public String formatDate(final Tree format) {
    final String s = format.isConstant() ? format.evalStr(null).toString() : format.getSource();
    return formatDate(s);
  }

  /**
   * The type name that CAST takes for a type of the warehouse.
   */
  protected String opCastType(final Field.Type type) {
    return type.name();
  }

  /**
   * pmod(a, b) for a database whose MOD keeps the sign of a: adding the divisor and taking MOD
   * again gives the positive modulus, as Hive's pmod does. MOD(MOD(a, b) + (b), b).
   */
  protected boolean positiveMod(final Tree[] ops) {
    sb.append("MOD(MOD(");
    ops[0].visit(this);
    sb.append(", ");
    ops[1].visit(this);
    sb.append(") + (");
    ops[1].visit(this);
    sb.append("), ");
    ops[1].visit(this);
    sb.append(")");
    return false;
  }

  protected void castFieldAs(final Tree operand, final String type) {
    sb.append("CAST(");
    operand.visit(this);
    sb.append(" AS ").append(type).append(")");
  }

  protected void castFieldAsIfNeeded(final Tree operand, final Field.Type type) {
    if (operand.getFieldType() == type) {
      operand.visit(this);
    } else {
      castFieldAs(operand, opCastType(type));
    }
  }

  /**
   * A DATE operand is cast to a timestamp, any other is written as is.
   */
  protected void castDateAsTimestamp(final Tree operand) {
    if (operand.getFieldType() == Field.Type.DATE) {
      castFieldAs(operand, opCastType(Field.Type.TIMESTAMP));
    } else {
      operand.visit(this);
    }
  }

  /**
   * A boolean becomes a number (CAST AS INT), so that numeric functions take it.
   */
  protected Tree castPotentialBooleanToInt(final Tree operand) {
    return operand.getFieldType() == Field.Type.BOOLEAN ? OpCast.toBoolean(operand) : operand;
  }

  /**
   * COALESCE of the operands (NVL is the two-operand form).
   */
  protected boolean coalesce(final FuncTree t) {
    sb.append("COALESCE(");
    boolean first = true;
    for (Tree o : t.getOperands()) {
      if (o == null) {
        continue;
      }
      if (!first) {
        sb.append(", ");
      }
      first = false;
      o.visit(this);
    }
    sb.append(")");
    return false;
  }

  /**
   * A part of a date (YEAR, MONTH, HOUR...): EXTRACT(part FROM value), the value cast to a
   * timestamp for the parts of the time, to a date otherwise.
   */
  protected boolean extractDateOrTimestamp(final String functionName, final FuncTree func, final boolean asTimestamp) {
    sb.append("EXTRACT(").append(functionName).append(" FROM ");
    castFieldAs(func.getOperands()[0], opCastType(asTimestamp ? Field.Type.TIMESTAMP : Field.Type.DATE));
    sb.append(")");
    return false;
  }

  /**
   * A sub-query written on its own in the same dialect.
   */
  protected String subquery(final SQL sub) {
    final Dialect d = dialect.newInstance();
    JDBCDelegation.buildStatement(d, sub);
    return d.getSQL();
  }
}
