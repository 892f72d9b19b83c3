/*
 * Builds SQL text for an external database by chained calls such as select, addField, addFrom,
 * addJoins, addWhereClause, groupBy, orderBy and limit, which all append to one StringBuilder that
 * getSQL returns trimmed. Each clause starter records the current Status and resets position, the
 * item counter that places ", " or " AND " before every item after the first. doAddField and
 * needAliasIn share three alias tables so that GROUP BY and ORDER BY can name select-list aliases
 * instead of repeating expressions. Sub-queries in FROM, joins and unions are produced by passing
 * this same dialect to JDBCDelegation.buildStatement. Subclasses supply the converter and name and
 * override the boolean and hook methods to change quoting, alias length, limit placement and
 * timestamp truncation.
 */
package io.lornelix.jdbc.external;

import io.lornelix.AliasField;
import io.lornelix.Field;
import io.lornelix.VTable;
import io.lornelix.jdbc.JDBCDelegation;
import io.lornelix.joins.JoinOrdering;
import io.lornelix.tree.Join;
import io.lornelix.tree.SQL;
import io.lornelix.tree.TableAlias;
import io.lornelix.tree.Tree;
import io.lornelix.tree.func.If;
import io.lornelix.tree.func.delegation.WindowFunctionTree;
import io.lornelix.util.SafeCast;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Dialect {

  protected static final String DOT = ".";
  protected static final char BACK_QUOTE = '`';
  /**
   * Marks a field that has no place in the select list, so doAddField never writes a numeric
   * position for it.
   */
  protected static final int NO_SELECT_POSITION = -1;

  /**
   * Clause being written, used by doAddField to choose between an alias, a position number or the
   * full expression.
   */
  public enum Status {
    SELECT_CLAUSE,
    WHERE_CLAUSE,
    GROUP_BY,
    HAVING,
    ORDER_BY
  }

  protected final StringBuilder sb = new StringBuilder();
  /**
   * Count of items appended in the current clause; each clause starter sets it back to 0 so its
   * first item gets no separator.
   */
  protected int position;
  protected Status status;
  /**
   * Select-list trees mapped to the alias written after AS, plus window-function order and
   * partition columns mapped to their field names.
   */
  protected final Map<Tree, String> aliases = new HashMap<>();
  /**
   * Expression source text mapped to an alias, filled with generated names by setAliasNeeded and
   * overwritten by doAddField with whatever alias it was given.
   */
  private final Map<String, String> aliasNeeded = new HashMap<>();
  private final AtomicInteger aliasGen = new AtomicInteger(0);
  /**
   * Sources whose generated alias was really written in the select list; needAliasIn only reuses
   * an aliasNeeded entry for these.
   */
  private final Set<String> aliasUsed = new HashSet<>();

  public abstract Dialect newInstance();

  public String getDot() {
    return DOT;
  }

  public String getSQL() {
    return sb.toString().trim();
  }

  public boolean supportBoolean() {
    return false;
  }

  /**
   * Gives every tree's source text a fresh generated alias; when two trees share a source, the
   * later alias replaces the earlier one.
   */
  public void setAliasNeeded(final List<Tree> aliasNeeded) {
    aliasNeeded.stream().forEach(
        t -> {
          final String s = this.aliasNeeded.put(t.getSource(), createAlias());
        });
  }

  /**
   * The counter is incremented before it is read, so the first alias is INDXMA1, then INDXMA2; it
   * is never reset for this instance.
   */
  protected String createAlias() {
    return "INDXMA" + aliasGen.incrementAndGet();
  }

  public boolean shouldAddSchemaOnField() {
    return true;
  }

  public boolean supportDuplicateFieldInSelect() {
    return true;
  }

  public boolean supportNestedField() {
    return true;
  }

  public String rewriteAliasesIfNeeded(final String sqlStatement, final SQL sql) {
    return sqlStatement;
  }

  /**
   * Renames in place any alias longer than aliasMaxLength; with the default limit of
   * Integer.MAX_VALUE no alias is renamed, while with a limit of 30 a 40-character alias becomes
   * INDXMAn.
   */
  public TableAlias rewriteTableAliasIfNeeded(final TableAlias alias) {
    if (alias != null && alias.getAlias().length() > this.aliasMaxLength()) {
      alias.renameAlias(this.createAlias());
    }
    return alias;
  }

  public int aliasMaxLength() {
    return Integer.MAX_VALUE;
  }

  public boolean shouldShowDatabases() {
    return false;
  }


  /**
   * The SHOW builders reset position but leave status unchanged; the base versions ignore the
   * database argument.
   */
  public Dialect showDatabases() {
    position = 0;
    sb.append("SHOW DATABASES");
    return this;
  }

  public Dialect showTables(final String database) {
    position = 0;
    sb.append("SHOW TABLES");
    return this;
  }

  public Dialect showViews(final String database) {
    position = 0;
    sb.append("SHOW VIEWS");
    return this;
  }


  public boolean shouldPerformShowViews() {
    return false;
  }

  /**
   * Reads columns 1 and 2 of the row the cursor is already on as schema and table, so the caller
   * must have advanced the ResultSet.
   */
  public ExternalShowTable formatShowTable(final String databaseOrSchema, ResultSet resultSet)
      throws
      SQLException {
    final String schema = resultSet.getString(1);
    final String table = resultSet.getString(2);
    return new ExternalShowTable(databaseOrSchema, schema, table);
  }

  /**
   * Same column reading as formatShowTable; it differs only in passing true as the fourth
   * constructor argument.
   */
  public ExternalShowTable formatShowView(final String databaseOrSchema, ResultSet resultSet)
      throws
      SQLException {
    final String schema = resultSet.getString(1);
    final String table = resultSet.getString(2);
    return new ExternalShowTable(databaseOrSchema, schema, table, true);
  }


  /**
   * select and where append no leading space, so they rely on the text before them ending in one,
   * as addFrom and addJoins do.
   */
  public Dialect select() {
    status = Status.SELECT_CLAUSE;
    position = 0;
    sb.append("SELECT ");
    return this;
  }

  public Dialect where() {
    status = Status.WHERE_CLAUSE;
    position = 0;
    sb.append("WHERE ");
    return this;
  }

  public Dialect having() {
    status = Status.HAVING;
    position = 0;
    sb.append(" HAVING ");
    return this;
  }

  public Dialect orderBy() {
    status = Status.ORDER_BY;
    position = 0;
    sb.append(" ORDER BY ");
    return this;
  }

  /**
   * asc and desc touch neither position nor status, so they must follow the field they qualify
   * directly.
   */
  public Dialect asc() {
    sb.append(" ASC ");
    return this;
  }

  public Dialect desc() {
    sb.append(" DESC ");
    return this;
  }

  public Dialect groupBy() {
    status = Status.GROUP_BY;
    position = 0;
    sb.append(" GROUP BY ");
    return this;
  }

  /**
   * Unlike addLimit, always writes the LIMIT, even for Integer.MAX_VALUE.
   */
  public Dialect limit(final int x) {
    position = 0;
    sb.append(" LIMIT ").append(String.valueOf(x));
    return this;
  }

  /**
   * Hook that is empty by default; buildFieldName calls it only on the table-qualified branch, not
   * for aliased fields.
   */
  public void addFieldSuffix(final Field f, final StringBuilder field) {
  }

  /**
   * An AliasField with an alias becomes alias.column; any other field becomes
   * db.schema.table.column, with db and schema only when non-null and shouldAddSchemaOnField; for
   * example db null, schema s, table t and column c give `s`.`t`.`c`.
   */
  private void buildFieldName(final Field field, final StringBuilder sb) {
    final AliasField af = SafeCast.as(AliasField.class, field);
    if (af != null && af.getAlias() != null) {
      addName(sb, af.getAlias().getAlias());
      sb.append(DOT);
      addName(sb, field.getExternalName());
    } else {
      ExternalTable table = new ExternalTable(field.getVTable());
      if (table.getDb() != null && shouldAddSchemaOnField()) {
        addName(sb, table.getDb());
        sb.append(DOT);
      }
      if (table.getSchema() != null && shouldAddSchemaOnField()) {
        addName(sb, table.getSchema());
        sb.append(DOT);
      }
      addName(sb, table.getTable());
      sb.append(DOT);
      addName(sb, field.getExternalName());
      addFieldSuffix(field, sb);
    }
  }

  private void backquote(final StringBuilder sb) {
    if (useBackQuote()) {
      sb.append(getQuoteToUse());
    }
  }

  /**
   * Unlike buildFieldName, this always qualifies with db and schema when present, ignores field
   * aliases and writes no separator.
   */
  public Dialect addField(final ExternalTable table, final Field field) {
    if (table.getDb() != null) {
      addName(sb, table.getDb());
      sb.append(DOT);
    }
    if (table.getSchema() != null) {
      addName(sb, table.getSchema());
      sb.append(DOT);
    }
    addName(sb, table.getTable());
    sb.append(DOT);
    addName(sb, field.getExternalName());

    return this;
  }

  /**
   * Wraps the name in the quote character only when useBackQuote is true; the name itself is
   * appended unchanged.
   */
  public void addName(final StringBuilder sb, final String name) {
    backquote(sb);
    sb.append(name);
    backquote(sb);
  }

  /**
   * Only columns whose JDBC type is Types.TIMESTAMP go through truncation; every other column is
   * appended as given.
   */
  public void truncTimeStamp(final AbstractConverter converter,
      final Field f,
      final StringBuilder sb,
      final String evalFieldName) {
    final boolean isTs = f.getJdbcColumnType() == Types.TIMESTAMP;
    if (isTs) {
      doTruncTimeStamp(converter, f, sb, evalFieldName);
    } else {
      sb.append(evalFieldName);
    }
  }

  /**
   * This variant skips the column type check and always goes to doTruncTimeStamp.
   */
  public void truncTimeStamp(final AbstractConverter converter,
      final String fieldTimestampPrecision,
      final StringBuilder sb,
      final String evalFieldName) {
    doTruncTimeStamp(converter, fieldTimestampPrecision, sb, evalFieldName);
  }

  protected void doTruncTimeStamp(final AbstractConverter converter,
      final Field f,
      final StringBuilder sb,
      final String evalFieldName) {
    doTruncTimeStamp(converter, f.getTimestampPrecision().name(), sb, evalFieldName);
  }


  /**
   * Second or millisecond precision needs no truncation; any coarser precision gives
   * DATE_TRUNC('unit', expr), with the unit text taken from converter.formatDate.
   */
  protected void doTruncTimeStamp(final AbstractConverter converter,
      final String fieldTimestampPrecision,
      final StringBuilder sb,
      final String evalFieldName) {

    if (Field.TimeStampPrecision.isSecondOrMS(fieldTimestampPrecision)) {
      sb.append(evalFieldName);
    } else {
      sb.append("DATE_TRUNC('")
          .append(converter.formatDate(fieldTimestampPrecision))
          .append("', ");
      sb.append(evalFieldName);
      sb.append(")");
    }
  }

  /**
   * Builds the qualified name and its optional truncation in scratch builders, then appends the
   * result as one list item through addField(String), which handles the separator.
   */
  public void addField(final AbstractConverter converter, final Field f) {
    StringBuilder field = new StringBuilder();
    final StringBuilder fieldName = new StringBuilder();
    buildFieldName(f, fieldName);
    truncTimeStamp(converter, f, field, fieldName.toString());
    addField(field.toString());
  }

  public Dialect addField(final String field) {
    if (position > 0) {
      sb.append(", ");
    }
    position++;
    sb.append(field);
    return this;
  }

  /**
   * Writes the IN SCHEMA suffix only when the table has a db or a schema; with both set it gives
   * IN SCHEMA `d`.`s`.
   */
  public Dialect addInSchema(final ExternalTable table) {
    if (table.getDb() != null || table.getSchema() != null) {
      addExpression(" IN SCHEMA ");
      if (table.getDb() != null) {
        addName(sb, table.getDb());
        sb.append(DOT);
      }
      if (table.getSchema() != null) {
        addName(sb, table.getSchema());
      }
    }
    return this;
  }

  public Dialect addTable(final ExternalTable table) {
    if (table.getDb() != null) {
      addName(sb, table.getDb());
      sb.append(DOT);
    }
    if (table.getSchema() != null) {
      addName(sb, table.getSchema());
      sb.append(DOT);
    }
    addName(sb, table.getTable());
    return this;
  }

  /**
   * The sub-query goes between the parentheses and is followed by the quoted alias when the table
   * has one.
   */
  public Dialect addSubQueryFrom(final ExternalTable table, final SQL sub) {
    sb.append(" FROM ( ");
    JDBCDelegation.buildStatement(this, sub);
    sb.append(" ) ");
    if (table.getAlias() != null) {
      backquote(sb);
      sb.append(table.getAlias().getAlias());
      backquote(sb);
      sb.append(" ");
    }
    return this;
  }

  public Dialect addFrom(final ExternalTable table) {
    sb.append(" FROM ");
    addTable(table);
    sb.append(" ");
    if (table.getAlias() != null) {
      backquote(sb);
      sb.append(table.getAlias().getAlias());
      backquote(sb);
      sb.append(" ");
    }
    return this;
  }

  /**
   * UNION is written only when the buffer already holds text, so the first sub-query starts the
   * statement bare; a second one with isUnionAll gives "first UNION ALL second".
   */
  public Dialect addUnion(final SQL sub, boolean isUnionAll) {
    if (sb.length() > 0) {
      sb.append(" UNION ");
      if (isUnionAll) {
        sb.append("ALL ");
      }
    }
    JDBCDelegation.buildStatement(this, sub);
    return this;
  }

  public Dialect addDistinct() {
    sb.append(" DISTINCT ");
    return this;
  }

  public Dialect addAllFields() {
    sb.append(" * ");
    return this;
  }

  /**
   * By default GROUP BY repeats expressions, ORDER BY names select aliases and positions are not
   * used.
   */
  public boolean needAliasInGroupBy() {
    return false;
  }

  public boolean needAliasInOrderBy() {
    return true;
  }

  public boolean needPositionInGroupBy() {
    return false;
  }

  /**
   * Also adds each tree that canGroupByForDelegation accepts to selectNotAggregateFields.
   */
  public Dialect addSelectField(final AbstractConverter converter, final Tree t, final String alias
      ,
      List<Tree> selectNotAggregateFields) {
    return doAddField(converter, t, alias, NO_SELECT_POSITION, Status.SELECT_CLAUSE,
        selectNotAggregateFields);
  }

  public Dialect addField(final AbstractConverter converter,
      final Tree t,
      final String alias,
      final int selectPosition,
      final Status status) {
    return doAddField(converter, t, alias, selectPosition, status, null);
  }

  public Dialect addField(final AbstractConverter converter,
      final Tree t,
      final Status status) {
    return doAddField(converter, t, null, NO_SELECT_POSITION, status, null);
  }

  /**
   * Aggregates are never groupable. A CASE-like If is groupable when operand 1 is neither
   * aggregate nor constant, or else when operand 2 exists and is neither; so IF(c, SUM(x), 0) is
   * rejected. Any other non-aggregate tree is accepted.
   */
  protected boolean canGroupByForDelegation(final Tree t) {
    if (t.isAggregate()) {
      return false;
    }
    if (t instanceof If) {
      final If caseWhen = (If) t;
      if (!caseWhen.getOperand(1).isAggregate() && !caseWhen.getOperand(1).isConstant()) {
        return true;
      }

      if (caseWhen.getOperand(2) == null) {
        return false;
      }

      return !caseWhen.getOperand(2).isAggregate() && !caseWhen.getOperand(2).isConstant();
    }
    return true;
  }

  /**
   * Order of checks: collect groupable trees, write the separator, then try a GROUP BY alias, then
   * a numeric position, then an ORDER BY alias, and only then visit the full expression.
   */
  private Dialect doAddField(final AbstractConverter converter,
      final Tree t,
      String alias,
      final int selectPosition,
      final Status status,
      final List<Tree> selectNotAggregateFields) {
    converter.getContext().setRoot(t);

    if (selectNotAggregateFields != null && canGroupByForDelegation(t)) {
      selectNotAggregateFields.add(t);
    }
    if (position > 0) {
      sb.append(", ");
    }
    position++;

    // In GROUP BY with aliases enabled this always returns true, so the positional branch below is
    // never reached for it.
    if (needAliasIn(converter, t, status, Status.GROUP_BY, needAliasInGroupBy())) {
      return this;
    }

    // Outside the select list a known selectPosition is written as a bare number, e.g. 2 in GROUP
    // BY 2.
    if (status != Status.SELECT_CLAUSE
        && needPositionInGroupBy()
        && NO_SELECT_POSITION != selectPosition) {
      sb.append(selectPosition);
      return this;
    }

    if (needAliasIn(converter, t, status, Status.ORDER_BY, needAliasInOrderBy())) {
      return this;
    }

    // Reset first so the converter result holds only this tree's text.
    converter.reset();
    t.visit(converter);
    sb.append(converter.getResult());

    // Window functions get no AS alias; instead their order and partition columns are registered
    // under their field names for later clauses.
    if (t instanceof WindowFunctionTree) {
      final WindowFunctionTree tree = (WindowFunctionTree) t;
      addAlias(tree.getOrderByColumns());
      addAlias(tree.getPartitionByColumns());
      return this;
    }

    // A generated alias is adopted only when none was given and GROUP BY uses aliases, and it is
    // marked used so needAliasIn may reuse it; otherwise the given alias, possibly null, replaces
    // the entry.
    if (alias == null && needAliasInGroupBy()) {
      final String source = t.getSource();
      alias = aliasNeeded.get(source);
      if (alias != null) {
        aliasUsed.add(source);
      }
    } else {
      aliasNeeded.put(t.getSource(), alias);
    }


    // AS is written only in the select list, which is also the only place aliases gains entries
    // from here.
    if (status == Status.SELECT_CLAUSE) {
      if (alias != null) {
        sb.append(" AS ");
        converter.addName(sb, alias);
        aliases.put(t, alias);
      }
    }

    return this;
  }

  /**
   * Returns false unless status is expectedStatus and the flag is set. It then writes the tree's
   * own alias, a generated alias only if already used in the select list, or the full expression,
   * and returns true.
   */
  private boolean needAliasIn(final AbstractConverter converter,
      final Tree t,
      final Status status,
      final Status expectedStatus,
      final boolean needAliasIn) {
    if (status == expectedStatus) {
      if (needAliasIn) {
        String expAlias = aliases.get(t);
        if (expAlias == null) {
          final String source = t.getSource();
          if (aliasUsed.contains(source)) {
            expAlias = aliasNeeded.get(source);
          }
        }
        if (expAlias != null) {
          backquote(sb);
          sb.append(expAlias);
          backquote(sb);
        } else {
          converter.reset();
          t.visit(converter);
          sb.append(converter.getResult());
        }

        return true;
      }
    }
    return false;
  }

  /**
   * Uses the field name as both alias and key, so a later ORDER BY on these columns writes the
   * name instead of the expression.
   */
  private void addAlias(final List<Tree> trees) {
    for (Tree tree : trees) {
      final String name = tree.getField().getName();
      aliases.put(tree, name);
      aliasNeeded.put(name, name);
    }
  }

  /**
   * Registers both tables with the converter before visiting the ON tree; it does not reset the
   * converter, so the caller must.
   */
  private Dialect addJoinClause(final AbstractConverter converter,
      final ExternalTable main,
      final ExternalTable join,
      final Tree t) {
    converter.addAlias(main);
    converter.addAlias(join);
    t.visit(converter);
    sb.append(converter.getResult());
    return this;
  }

  public Dialect addExpression(final String exp) {
    sb.append(exp);
    return this;
  }

  /**
   * Integer.MAX_VALUE means no limit, so nothing is written for it.
   */
  public Dialect addLimit(final int limit) {
    if (Integer.MAX_VALUE != limit) {
      sb.append(" LIMIT ").append(limit);
    }
    return this;
  }

  /**
   * Each call adds one equality condition, joined with AND after the first; numeric and boolean
   * types pass through numericLiteral, and string, timestamp and date values are quoted, e.g.
   * O'Brien becomes 'O''Brien'.
   */
  public Dialect addWhereClause(final ExternalTable table, final Field f, final String value) {
    if (position > 0) {
      sb.append(" AND ");
    }
    position++;
    final StringBuilder field = new StringBuilder();
    buildFieldName(f, field);
    sb.append(field);
    sb.append(" = ");
    switch (f.getType()) {
      case TINYINT:
        //$FALL-THROUGH$
      case BOOLEAN:
        //$FALL-THROUGH$
      case SMALLINT:
        //$FALL-THROUGH$
      case INT:
        //$FALL-THROUGH$
      case FLOAT:
        //$FALL-THROUGH$
      case BIGINT:
        //$FALL-THROUGH$
      case DOUBLE:
        sb.append(numericLiteral(value));
        break;
      case STRING:
        //$FALL-THROUGH$
      case TIMESTAMP:
        //$FALL-THROUGH$
      case DATE:
        // single quotes inside the literal are doubled so the value cannot end it early
        sb.append("'")
            .append(value == null ? null : value.replace("'", "''"))
            .append("'");
        break;
      default:
        // nothing;
    }
    return this;
  }

  /**
   * Accepts true or false in any case, otherwise requires a value BigDecimal can parse, such as 42
   * or 1e3; the original, untrimmed text is returned, and a value like abc makes the
   * NumberFormatException propagate to the caller.
   */
  private static String numericLiteral(final String value) {
    if (value == null) {
      return null;
    }
    final String trimmed = value.trim();
    if ("true".equalsIgnoreCase(trimmed) || "false".equalsIgnoreCase(trimmed)) {
      return value;
    }
    // throws NumberFormatException when the value is not a plain number
    new BigDecimal(trimmed);
    return value;
  }

  /**
   * For dialects whose limit is a condition, the limit is joined with WHERE when there is no tree,
   * else with AND; in the base class isLimitInWhereClause is false, so this branch never runs.
   */
  public Dialect addWhereClause(final AbstractConverter converter, final Tree t, final SQL sql) {
    final boolean hasWhereClause = t != null;
    if (hasWhereClause) {
      converter.reset();
      sb.append(" WHERE ");
      t.visit(converter);
      sb.append(converter.getResult());
    }

    if (isLimitInWhereClause() && sql.limit != Integer.MAX_VALUE) {
      if (!hasWhereClause) {
        sb.append(" WHERE ");
      } else {
        sb.append(" AND ");
      }
      addLimitInWhereClause(sql.limit);
    }

    return this;
  }

  /**
   * Null joins leave the text unchanged, but when JoinOrdering finds no order this returns null,
   * so chained callers must check for it.
   */
  public Dialect addJoins(final AbstractConverter converter,
      final ExternalTable table,
      final Join[] joins) {
    if (joins == null) {
      return this;
    }
    JoinOrdering order = new JoinOrdering(joins);
    final Optional<List<JoinOrdering.TableJoin>> l = order.order();
    if (!l.isPresent()) {
      return null;
    }

    for (JoinOrdering.TableJoin tj : l.get()) {
      final Join join = tj.getJoin();
      sb.append(join.getJoinOperation());
      final VTable vTable = join.getVTable().get();
      if (vTable.hasFlag(VTable.Flag.SUB_QUERY)) {
        final SQL sub = vTable.getSubQuery();
        sb.append(" ( ");
        JDBCDelegation.buildStatement(this, sub);
        sb.append(" ) ");
      } else {
        final ExternalShowTable jdbcTableName = vTable.getJDBCTable();
        // Passes the quote character as a string, or an empty string when quoting is off, to the
        // table name formatter.
        final String quoteToUse = useBackQuote() ? Character.toString(getQuoteToUse()) : "";
        sb.append(jdbcTableName.format(quoteToUse));
      }

      if (join.getAlias() != null) {
        sb.append(" ");
        backquote(sb);
        sb.append(join.getAlias().getAlias());
        backquote(sb);
      } else {
        // With no join alias and no schema on field names, the table name itself is written after
        // the table.
        if (!shouldAddSchemaOnField()) {
          sb.append(" ");
          backquote(sb);
          sb.append(vTable.getName());
          backquote(sb);
        }
      }
      if (join.getJoinTree() != null) {
        sb.append(" ON ");

        // The joined table carries the join alias so the ON expression is converted with the same
        // name used in the FROM text.
        final ExternalTable jt = new ExternalTable(vTable);
        jt.setAlias(join.getAlias());

        converter.reset();
        addJoinClause(converter, table, jt, join.getJoinTree());
      }
      sb.append(" ");
    }
    return this;
  }

  public boolean supportGroupByOnConstant() {
    return true;
  }

  public boolean useBackQuote() {
    return true;
  }

  public char getQuoteToUse() {
    return BACK_QUOTE;
  }

  public abstract AbstractConverter getConverter(ExternalTable table);

  public abstract String getName();

  public boolean supportSamplingCondition() {
    return true;
  }

  /**
   * Keeps rows where RAND() * 100 <= limit, so limit acts as a percentage; with RAND() in [0,1),
   * 10 keeps about a tenth of the rows.
   */
  public void addSamplingCondition(long limit) {
    addExpression("RAND() * 100 <= " + String.valueOf(limit));
  }

  public boolean isLimitInWhereClause() {
    return false;
  }

  /**
   * Empty hook, reached only when isLimitInWhereClause returns true.
   */
  public void addLimitInWhereClause(int limit) {
  }

  public boolean isLimitInSelectClause() {
    return false;
  }

  /**
   * Empty hook for dialects that place the limit in the select list.
   */
  public void addLimitInSelectClause(int limit) {
  }

  /**
   * The base version returns the group trees unchanged and ignores the select list.
   */
  public Tree[] addExpressionInGroupBy(Tree[] select, Tree[] groups) {
    return groups;
  }
}
