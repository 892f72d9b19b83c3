/*
 * Turns the library's expression trees into Hive SQL text by visiting each node and appending its
 * Hive spelling to the inherited builder `sb`, recursing into operands with this same converter.
 * Most node-specific overloads write the whole fragment, operands included, and return false; leaf
 * literals, field references and `Concat` return true. Field references are the most involved:
 * calculated fields are expanded inline from their calculation tree, and plain columns are
 * qualified through the inherited `aliases` map before being handed to `dialect.truncTimeStamp`.
 * The only state of its own is `calcFieldalias`, which is set while a calculated field is being
 * expanded so that its inner references borrow the outer alias.
 */
package io.lornelix.jdbc.external.hive;

import com.foundationdb.sql.StandardException;

import io.lornelix.Field;
import io.lornelix.VTable;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.jdbc.external.AbstractConverter;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalTable;
import io.lornelix.tree.AggregateOp;
import io.lornelix.tree.Arith;
import io.lornelix.tree.ArithDiv;
import io.lornelix.tree.Between;
import io.lornelix.tree.BoolAnds;
import io.lornelix.tree.Exists;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.OpBool;
import io.lornelix.tree.OpCast;
import io.lornelix.tree.OpTree;
import io.lornelix.tree.Parser;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.TableAlias;
import io.lornelix.tree.Tree;
import io.lornelix.tree.ValBoolean;
import io.lornelix.tree.ValInstant;
import io.lornelix.tree.ValNull;
import io.lornelix.tree.ValNum;
import io.lornelix.tree.ValStr;
import io.lornelix.tree.func.Abs;
import io.lornelix.tree.func.Add_months;
import io.lornelix.tree.func.Char_length;
import io.lornelix.tree.func.Concat;
import io.lornelix.tree.func.Concat_ws;
import io.lornelix.tree.func.Corr;
import io.lornelix.tree.func.Covar_pop;
import io.lornelix.tree.func.Covar_samp;
import io.lornelix.tree.func.Date_trunc;
import io.lornelix.tree.func.Hex;
import io.lornelix.tree.func.In;
import io.lornelix.tree.func.Isnotnull;
import io.lornelix.tree.func.Isnull;
import io.lornelix.tree.func.Last_day;
import io.lornelix.tree.func.Like;
import io.lornelix.tree.func.Percentile;
import io.lornelix.tree.func.Percentile_approx;
import io.lornelix.tree.func.Random;
import io.lornelix.tree.func.Sign;
import io.lornelix.tree.func.Split;
import io.lornelix.tree.func.Stddev_pop;
import io.lornelix.tree.func.Stddev_samp;
import io.lornelix.tree.func.Var_pop;
import io.lornelix.tree.func.Var_samp;
import io.lornelix.tree.func.delegation.WindowFunctionTree;
import io.lornelix.util.TimestampParser;

import java.util.List;

public class HiveConverter extends AbstractConverter {

    /**
     * Alias of the outermost calculated field being expanded in `visit(RefTree)`; null whenever no
     * expansion is in progress, and used as the fallback alias for inner references that have
     * none.
     */
    private TableAlias calcFieldalias;

    /**
     * Only forwards the dialect and table to the base converter; this class adds no setup of its
     * own.
     */
    public HiveConverter(Dialect dialect, ExternalTable table) {
        super(dialect, table);
    }

    /**
     * Inside the sub-query, we have to send something when the select is selecting all fields. It should return fields
     * with their qualified named
     */
    @Override
    public boolean sendFieldNameForSelectAll() {
        return true;
    }

    /**
     * Default translation: write human readable tree
     */
    @Override
    public boolean visit(Tree tree) {
        // Writes the node's source text unchanged.
        sb.append(tree.getSource());
        return true;
    }


    @Override
    public boolean visit(Abs t) {
        // Reads only the first operand, so the tree must carry at least one.
        Tree[] ops = t.getOperands();

        // Cast explicitly so that Hive returns a floating point value.
        sb.append("CAST (ABS (");
        ops[0].visit(this);
        sb.append(")");
        sb.append(" AS DOUBLE )");

        return false;
    }

    @Override
    public boolean visit(OpBool t) {
        // Every boolean operation gets its own parentheses, so nesting survives whatever
        // precedence Hive applies, e.g. `((a OR b) AND c)`. A null operand is skipped, leaving
        // only the operator and the other side.
        sb.append('(');
        Tree op = t.getOperand1();
        if(op != null) {
            op.visit(this);
        }
        sb.append(' ').append(t.getName().toUpperCase()).append(' ');
        op = t.getOperand2();
        if(op != null) {
            op.visit(this);
        }
        sb.append(')');
        return false;
    }

    @Override
    public boolean visit(ValStr tree) {

        Str s = tree.castToString();

        // A null-marker string becomes the bare keyword NULL, not a quoted literal.
        if(Constants.isNullValue(s)) {
            sb.append("NULL");
            return true;
        }

        // Backslashes are doubled before apostrophes are escaped, so the backslash added for an
        // apostrophe is not doubled again: `it's` becomes `'it\'s'` and `a\b` becomes `'a\\b'`.
        sb.append("'");

        // Escape backslashes and apostrophes inside the Hive string literal
        sb.append(s.toString().replace("\\", "\\\\").replace("'", "\\'"));

        sb.append("'");

        return true;
    }

    @Override
    public boolean visit(ValNum tree) {
        // Numbers are written unquoted, in their own string form.
        sb.append(tree.castToString().toString());
        return true;
    }

    @Override
    public boolean visit(ValInstant tree) {
        // Instants are sent as quoted strings. Unlike `ValStr`, the null-marker case returns
        // false.
        Str s = tree.castToString();
        if (Constants.isNullValue(s)) {
            sb.append("NULL");
            return false;
        }

        sb.append("'");
        sb.append(s.toString());
        sb.append("'");
        return true;
    }

    @Override
    public boolean visit(Last_day t) {
        Tree[] ops = t.getOperands();
        // DAY around LAST_DAY yields the day-of-month number of the month's last day, e.g. 31 for
        // a 31-day month, rather than a date.
        sb.append("DAY(LAST_DAY(");
        ops[0].visit(this);
        sb.append("))");
        return false;
    }

    @Override
    public boolean visit(Date_trunc t) {
        // The operands are swapped: operand 1 is the value and goes through `castFieldAs` with
        // TIMESTAMP, and operand 0, the unit, comes second, as Hive's TRUNC(value, unit) expects.
        Tree[] ops = t.getOperands();
        sb.append("TRUNC(");
        castFieldAs(ops[1], "TIMESTAMP");
        sb.append(", ");
        ops[0].visit(this);
        sb.append(")");

        return false;
    }

    @Override
    public boolean visit(Add_months t) {
        // Two operands or fewer use the base translation. A third operand is a format, so e.g. (d,
        // 3, fmt) becomes DATE_FORMAT(ADD_MONTHS(d', 3), fmt), where d' is d passed through
        // `castDateAsTimestamp`.
        if (t.getOperands().length <= 2) {
            return super.visit(t);
        }

        /*
         * ADD_MONTHS in DATE_FORMAT
         */
        sb.append("DATE_FORMAT(ADD_MONTHS(");
        castDateAsTimestamp(t.getOperand(0));
        sb.append(", ");
        t.getOperand(1).visit(this);
        sb.append("), ");
        t.getOperand(2).visit(this);
        sb.append(")");

        return false;
    }

    @Override
    public boolean visit(Random t) {
        // The seed operand is optional; with no operands the output is `RAND()`.
        sb.append("RAND(");

        if (t.getOperands().length != 0) {
            t.getOperand(0).visit(this);
        }

        sb.append(")");

        return false;
    }

    @Override
    public boolean visit(Isnotnull t) {
        Tree[] ops = t.getOperands();

        // Hive's function form ISNOTNULL(x) is used instead of the `IS NOT NULL` predicate.
        sb.append("ISNOTNULL(");
        ops[0].visit(this);
        sb.append(")");

        return false;
    }

    @Override
    public boolean visit(Sign t) {
        Tree[] ops = t.getOperands();

        // The same DOUBLE cast as in `visit(Abs)` is applied to SIGN's result.
        sb.append("CAST(SIGN( ");
        ops[0].visit(this);
        sb.append(") AS DOUBLE)");

        return false;
    }

    @Override
    public boolean visit(ValBoolean tree) {
        // With boolean support the literal comes from `toBooleanString`; otherwise its plain
        // string form is written.
        if(dialect.supportBoolean()) {
            sb.append(tree.toBooleanString());
        } else {
            sb.append(tree.castToString().toString());
        }
        return true;
    }

    @Override
    public boolean visit(ValNull tree) {
        // The padding spaces stop NULL from fusing with a neighbouring token.
        sb.append(" NULL ");
        return true;
    }

    @Override
    public boolean visit(Arith t) {
        // Infix form in parentheses like `OpBool`, with the operator name upper-cased, e.g.
        // `(price * qty)`.
        Tree op1 = t.getOperand1();
        Tree op2 = t.getOperand2();
        sb.append('(');
        if(op1 != null) {
            op1.visit(this);
        }
        sb.append(' ');
        final String name = t.getName().toUpperCase();
        sb.append(name).append(' ');
        if(op2 != null) {
            op2.visit(this);
        }
        sb.append(')');
        return false;
    }

    @Override
    public boolean visit(ArithDiv t) {
        // An aggregate division is written as AVG over the argument of the denominator's
        // aggregate, and the numerator is not emitted: a denominator of COUNT(x) gives AVG(x).
        if(t.isAggregate()) {
            Tree op1 = t.getOperand1();
            if(op1 != null) {
                sb.append("AVG(");
            }
            Tree op2 = t.getOperand2();
            // A cast around the denominator is looked through so that the aggregate inside it can
            // still be recognised.
            if(op2 instanceof OpCast) {
                op2 = ((OpCast) op2).op1;
            }
            if(op2 instanceof AggregateOp) {
                AggregateOp agg = (AggregateOp) op2;
                if(dialect.supportBoolean()) {
                    final Tree ref = agg.getOperand1();
                    // When the aggregated argument is BOOLEAN and the division's result is
                    // floating, the argument is wrapped by `OpCast.toBoolean` before being
                    // written, so that AVG works on the converted value.
                    if(ref.getFieldType() == Field.Type.BOOLEAN && Field.Type.isFloating(t.getFieldType())) {
                        visit(OpCast.toBoolean(ref));
                    } else {
                        agg.getOperand1().visit(this);
                    }
                } else {
                    agg.getOperand1().visit(this);
                }
            }
            sb.append(')');
        } else {
            // Use basic Arith
            visit((Arith) t);
        }
        return false;
    }

    /**
     * Empty here, so field names get no prefix. It writes into the builder local to
     * `buildFieldName`, not into `sb`.
     */
    protected void prefixFieldName(Field f, StringBuilder sb) {
    }

    /**
     * Empty here. Each path of `buildFieldName` applies it exactly once: the alias paths through
     * `addWithAlias`, the fallback path at its end.
     */
    protected void suffixFieldName(Field f, StringBuilder sb) {
    }

    @Override
    public boolean visit(RefTree t) {
        final Field f = t.getField();
        // Calculated fields are sent as their underlying calculation tree
        if(f.isExpression() || f.isCalculatedField()) {
            // From the Expression, it must be parsed

            boolean doClean = false;
            // Only the outermost calculated field records its alias and clears it afterwards.
            // `doClean` keeps nested expansions from wiping the outer alias that their inner
            // references still need.
            if(calcFieldalias == null) {
                doClean = true;
                calcFieldalias = t.getTableAlias();
            }

            // The calculation tree is parsed lazily from `calcSource` once and cached on the field
            // with `setCalcTree`; a parse failure is rethrown unchecked.
            if(f.getCalculationTree() == null) {
                try {
                    Tree tree = new Parser(t.getVTable()).parseExpression(f.calcSource, t.getVTable());
                    f.setCalcTree(tree);
                } catch (StandardException e) {
                    throw new RuntimeException(e);
                }
            }

            f.getCalculationTree().visit(this);

            if(doClean) {
                calcFieldalias = null;
            }
            return true;
        }

        TableAlias aliasName = t.getTableAlias();

        // Without an alias of its own, use the alias of the enclosing calculated field
        if(aliasName == null) {
            aliasName = calcFieldalias;
        }

        // The name is built apart from `sb` and reaches it only through `dialect.truncTimeStamp`,
        // which receives the converter, the field and the builder.
        String evalFieldName = buildFieldName(t, f, aliasName);

        dialect.truncTimeStamp(this, f, sb, evalFieldName);
        return true;
    }

    /**
     * Resolution runs in a fixed order: the ref's own or borrowed alias, if it is registered and
     * its table matches; then any registered table matching the ref's table name that has an
     * alias; finally the ref's `VTable`, qualified by subquery name or by its db, schema and
     * table.
     */
    private String buildFieldName(RefTree t, Field f, TableAlias aliasName) {

        // This local builder shadows the `sb` field, so building the name never writes into the
        // query text.
        StringBuilder sb = new StringBuilder();

        prefixFieldName(f, sb);

        VTable vt = t.getOriginalVTable();
        // Look for the ref table alias
        if (aliasName != null && aliases.containsKey(aliasName.getAlias())) {
            final ExternalTable ext = aliases.get(aliasName.getAlias());
            // `&&` binds tighter than `||`: the alias matches through the field's table, or, for a
            // subquery `VTable`, through the subquery table's name. With alias `o` the result is
            // `o` and the column's external name joined by a dot, each written through `addName`.
            if (ext.matchTable(f.getTableName()) || vt.isSubQuery() && ext.matchTable(vt.getSubQueryTable().getName())) {
                addWithAlias(aliasName, f, sb);
                return sb.toString();
            }
        }

        // Look if we have something registered with this table name
        for (ExternalTable ext : aliases.values()) {
            if (ext.matchTable(t.getTableName()) && ext.getAlias() != null) {
                addWithAlias(ext.getAlias(), f, sb);
                return sb.toString();
            }
        }

        // No registered table matched, so a new `ExternalTable` is wrapped around the ref's
        // original `VTable` to supply the qualifiers.
        ExternalTable tb = new ExternalTable(vt);

        if (tb.isSubQuery()) {
            String name = vt.getName();
            addName(sb, name);
            sb.append(".");
            addName(sb, f.getExternalName());
        } else {
            tableField(tb, f, sb);
        }

        suffixFieldName(f, sb);

        return sb.toString();
    }

    private void tableField(ExternalTable tb, Field f, StringBuilder sb) {
        // Db and schema are added only when the dialect asks for them and they are non-null,
        // giving db.schema.table.col; otherwise the result is table.col.
        if(dialect.shouldAddSchemaOnField() && tb.getDb() != null) {
            addName(sb, tb.getDb());
            sb.append(".");
        }
        if(dialect.shouldAddSchemaOnField() && tb.getSchema() != null) {
            addName(sb, tb.getSchema());
            sb.append(".");
        }
        addName(sb, tb.getTable());
        sb.append(".");
        addName(sb, f.getExternalName());
    }

    private void addWithAlias(TableAlias aliasName, Field f, StringBuilder sb) {
        addName(sb, aliasName.getAlias());
        sb.append(".");
        addName(sb, f.getExternalName());

        suffixFieldName(f, sb);
    }

    protected boolean shouldUseDateTime(String temporal) {
        // The unit name is upper-cased, so `hour` matches HOUR; a name that is not a `Truncations`
        // constant makes `valueOf` throw IllegalArgumentException. Only HOUR, MINUTE and SECOND
        // return true.
        TimestampParser.Truncations truncation = TimestampParser.Truncations.valueOf(temporal.toUpperCase());
        return truncation == TimestampParser.Truncations.HOUR || truncation == TimestampParser.Truncations.MINUTE
                || truncation == TimestampParser.Truncations.SECOND;
    }

    @Override
    public boolean visit(AggregateOp t) {
        // The checks run in order: no operand gives COUNT(*); DISTINCT gives COUNT(DISTINCT x);
        // SUM_IF sums the condition and ignores the operand; FIX writes the operand with no
        // aggregate; everything else falls through.
        Tree op = t.getOperand1();
        if(op == null) {
            sb.append("COUNT(*)");
            return false;
        }
        if (t.getAggregateFunction() == AggregateOp.Funct.DISTINCT) {
            sb.append("COUNT(DISTINCT ");
            op.visit(this);
            sb.append(")");
            return false;
        }

        if (t.getAggregateFunction() == AggregateOp.Funct.SUM_IF) {
            sb.append("SUM(");
            t.getCondition().visit(this);
            sb.append(")");
            return false;
        }

        if(t.getAggregateFunction() == AggregateOp.Funct.FIX) {
            op.visit(this);
            return false;
        }

        if(dialect.supportBoolean() && t.getAggregateFunction() == AggregateOp.Funct.SUM &&
                t.getOperand1().getFieldType() == Field.Type.BOOLEAN) {

            // A BOOLEAN SUM is redone on a clone whose operand is cast, so the `op1` assignment
            // lands on the clone and not on the caller's tree.
            AggregateOp clone = t.clone();
            clone.op1 = OpCast.toBoolean(t.getOperand1());
            return visit(clone);
        }

        // Remaining aggregates take the generic form NAME(args).
        visit((OpTree) t);
        return false;
    }

    @Override
    public boolean visit(OpTree t) {
        // Unlike `FuncTree`, the name is written as is, not upper-cased. At most three operands
        // are written; null ones are skipped, and commas go only between written ones, so (a,
        // null, c) gives NAME(a, c).
        sb.append(t.getName());
        sb.append('(');
        Tree op = t.getOperand1();
        boolean addComma = false;
        if (op != null) {
            op.visit(this);
            addComma = true;
        }
        op = t.getOperand2();
        if (op != null) {
            if (addComma) {
                sb.append(", ");
            }
            op.visit(this);
            addComma = true;
        }
        op = t.getOperand3();
        if (op != null) {
            if (addComma) {
                sb.append(", ");
            }
            op.visit(this);
        }

        sb.append(')');
        return false;
    }

    @Override
    public boolean visit(FuncTree t) {
        // A null operand after the first is skipped without an extra comma, so (a, null, c) gives
        // F(a, c).
        sb.append(t.getName().toUpperCase());
        sb.append('(');
        boolean addComma = false;
        for(Tree o : t.getOperands()) {
            if(addComma && o != null) {
                sb.append(", ");
            } else {
                addComma = true;
            }
            if(o != null) {
                o.visit(this);
            }
        }

        sb.append(')');
        return false;
    }

    @Override
    public boolean visit(Exists tree) {
        sb.append("EXISTS ( ");
        // The subquery text comes from the inherited `subquery` helper and is placed inside EXISTS
        // ( ... ).
        final String query = subquery(tree.getSubQuery());
        sb.append(query);
        sb.append(")");

        return false;
    }

    @Override
    public boolean visit(In t) {

        final Tree[] operands = t.getOperands();

        // Operand 0 is the tested value and operands 1 onward form the list, e.g. `x IN('a',
        // 'b')`. When a subquery is present it replaces the list and the remaining operands are
        // not written.
        operands[0].visit(this);
        sb.append(" ");
        sb.append(t.getName().toUpperCase());
        sb.append('(');
        if(t.hasSubQuery()) {
            final String query = subquery(t.getSubQuery());
            sb.append(query);
            sb.append(')');
            return false;
        }

        boolean addComma = false;
        for(int n = 1; n < operands.length; n++) {
            if (addComma) {
                sb.append(", ");
            } else {
                addComma = true;
            }
            operands[n].visit(this);
        }

        sb.append(')');
        return false;
    }

    @Override
    public boolean visit(BoolAnds t) {
        // All operands are joined by AND inside one pair of parentheses, e.g. `(a AND b AND c)`.
        sb.append('(');
        boolean first = true;
        for(Tree op : t.getOperands()) {
            if(first) {
                first = false;
            } else {
                sb.append(" AND ");
            }
            op.visit(this);
        }
        sb.append(')');
        return false;
    }

    @Override
    public boolean visit(Between t) {
        // Written without enclosing parentheses, e.g. `x BETWEEN 1 AND 5`.
        t.getOperand1().visit(this);
        sb.append(' ');
        sb.append(t.getName().toUpperCase());
        sb.append(' ');
        t.getOperand2().visit(this);
        sb.append(" AND ");
        t.getOperand3().visit(this);
        return false;
    }

    @Override
    public boolean visit(Like t) {
        sb.append('(');
        final Tree[] ops = t.getOperands();
        ops[0].visit(this);
        sb.append(" LIKE ");
        // A second operand serves as the pattern. Otherwise the stored pattern is quoted and
        // escaped in the same way as `visit(ValStr)`.
        if(ops.length > 1) {
            ops[1].visit(this);
        } else {
            sb.append("'").append(String.valueOf(t.getPattern()).replace("\\", "\\\\").replace("'", "\\'")).append("'");
        }
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(OpCast t) {
        // Implicit casts contribute only their operand. Explicit ones become CAST (x AS type),
        // with the type name given by `opCastType`.
        if(t.isImplicit()) {
            t.op1.visit(this);
            return false;
        }
        sb.append("CAST (");
        t.op1.visit(this);
        sb.append(" AS ");
        sb.append(opCastType(t.getFieldType()));
        // TODO varchar size
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Concat c) {
        // When the tree's own check reports this special case, only the first two operands are
        // written, joined by `+`. Otherwise the generic function form gives e.g. CONCAT(a, b).
        if (c.checkPowerBIbug()) {
            c.getOperands()[0].visit(this);
            sb.append(" + ");
            c.getOperands()[1].visit(this);
            return true;
        }

        visit((FuncTree) c);
        return true;
    }

    @Override
    public boolean visit(Concat_ws t) {
        // Hive's form takes the separator first and the pieces in an array: CONCAT_WS('-',
        // array(a, b)). Null pieces are skipped as in `visit(FuncTree)`.
        final Tree[] ops = t.getOperands();
        sb.append("CONCAT_WS(");
        ops[0].visit(this);
        sb.append(", array(");

        boolean addComma = false;
        for (int i = 1; i < ops.length; i++) {
            Tree o = ops[i];
            if (addComma && o != null) {
                sb.append(", ");
            } else {
                addComma = true;
            }
            if (o != null) {
                o.visit(this);
            }
        }

        sb.append("))");
        return false;
    }

    @Override
    public boolean visit(Hex t) {
        final Tree[] ops = t.getOperands();

        // Only the first operand is used, wrapped in Hive's HEX.
        sb.append("HEX (");
        ops[0].visit(this);
        sb.append(")");

        return false;
    }

    @Override
    public boolean visit(Split t) {
        final Tree[] ops = t.getOperands();

        // An optional third operand becomes an array subscript, e.g. SPLIT(s, ',')[1]. Hive
        // subscripts start at 0, so that picks the second piece.
        sb.append("SPLIT(");
        ops[0].visit(this);
        sb.append(", ");
        ops[1].visit(this);
        sb.append(")");

        if (ops.length == 3) {
            sb.append("[");
            ops[2].visit(this);
            sb.append("]");
        }

        return false;
    }

    @Override
    public boolean visit(Isnull t) {
        final Tree[] ops = t.getOperands();

        // Hive's function form ISNULL(x) is used instead of the `IS NULL` predicate.
        sb.append("ISNULL(");
        ops[0].visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Char_length t) {
        // The character length maps to Hive's LENGTH.
        sb.append("LENGTH(");
        t.getOperands()[0].visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(WindowFunctionTree window) {
        // Arguments are comma-joined, then OVER takes an optional PARTITION BY and ORDER BY, e.g.
        // RANK() OVER (PARTITION BY a ORDER BY b DESC ).
        sb.append(window.getName()).append("(");
        int length = window.getOperands().length;

        for (int i =0; i<length; i++){
            window.getOperand(i).visit(this);
            if (i+1 < length) {
                sb.append(", ");
            }
        }

        sb.append(") OVER (");

        List<Tree> partitionByColumns = window.getPartitionByColumns();
        List<Tree> orderByColumns = window.getOrderByColumns();
        if (!partitionByColumns.isEmpty()) {
            sb.append("PARTITION BY ");
            for (int i = 0; i < partitionByColumns.size() - 1; i++) {
                partitionByColumns.get(i).visit(this);
                sb.append(", ");
            }
            partitionByColumns.get(partitionByColumns.size() - 1).visit(this);
            sb.append(" ");
        }
        if (!orderByColumns.isEmpty()) {
            sb.append("ORDER BY ");
            for (int i = 0; i < orderByColumns.size() - 1; i++) {
                orderByColumns.get(i).visit(this);
                // The direction array runs parallel to the order columns: true gives ASC and false
                // gives DESC. It therefore needs an entry for every order column.
                String ascOrDesc = window.getOrderByDirection()[i] ? "ASC" : "DESC";
                sb.append(" ").append(ascOrDesc);
                sb.append(", ");
            }
            orderByColumns.get(orderByColumns.size() - 1).visit(this);
            String ascOrDesc = window.getOrderByDirection()[orderByColumns.size() -1] ? "ASC" : "DESC";
            sb.append(" ").append(ascOrDesc);
            sb.append(" ");
        }

        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Percentile tree) {
        sb.append("PERCENTILE(");
        Tree[] operands = tree.getOperands();

        // The value goes through `castFieldAs` with INT before the percentage operand is written.
        castFieldAs(operands[0], "INT");

        sb.append(", ");
        operands[1].visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Percentile_approx tree) {
        sb.append("PERCENTILE_APPROX(");
        Tree[] operands = tree.getOperands();
        // The value first goes through `castPotentialBooleanToInt` and then through `castFieldAs`
        // with DOUBLE.
        castFieldAs(castPotentialBooleanToInt(operands[0]), "DOUBLE");
        sb.append(", ");
        operands[1].visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Var_pop tree) {
        sb.append("VAR_POP(");
        Tree[] operands = tree.getOperands();
        // The argument goes through `castPotentialBooleanToInt` before being visited. `Var_samp`,
        // `Stddev_pop` and `Stddev_samp` repeat this pattern.
        castPotentialBooleanToInt(operands[0]).visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Var_samp tree) {
        sb.append("VAR_SAMP(");
        Tree[] operands = tree.getOperands();
        castPotentialBooleanToInt(operands[0]).visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Stddev_pop tree) {
        sb.append("STDDEV_POP(");
        Tree[] operands = tree.getOperands();
        castPotentialBooleanToInt(operands[0]).visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Stddev_samp tree) {
        sb.append("STDDEV_SAMP(");
        Tree[] operands = tree.getOperands();
        castPotentialBooleanToInt(operands[0]).visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Covar_pop tree) {
        sb.append("COVAR_POP(");
        Tree[] operands = tree.getOperands();
        // Only the first argument goes through `castPotentialBooleanToInt`; the second is written
        // as is.
        castPotentialBooleanToInt(operands[0]).visit(this);
        sb.append(", ");
        operands[1].visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Corr tree) {
        sb.append("CORR(");
        Tree[] operands = tree.getOperands();
        // Neither argument is converted here, and the same holds for `Covar_samp`.
        operands[0].visit(this);
        sb.append(", ");
        operands[1].visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Covar_samp tree) {
        sb.append("COVAR_SAMP(");
        Tree[] operands = tree.getOperands();
        operands[0].visit(this);
        sb.append(", ");
        operands[1].visit(this);
        sb.append(")");
        return false;
    }
}
