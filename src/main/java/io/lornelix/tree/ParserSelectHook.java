package io.lornelix.tree;

import com.foundationdb.sql.StandardException;
import com.foundationdb.sql.parser.AllResultColumn;
import com.foundationdb.sql.parser.ColumnReference;
import com.foundationdb.sql.parser.ResultColumn;

import io.lornelix.Field;
import io.lornelix.VTable;
import io.lornelix.View;
import io.lornelix.tree.parsers.HAggregatesData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the table selected from adds to a select. A plain table adds nothing. A view adds the
 * clauses of its own statement: its where terms, group by, limit and order by, and its aggregate
 * columns stand for the aggregates they are built from.
 */
public class ParserSelectHook {

    public static ParserSelectHook build(VTable table) {
        return table instanceof View ? new ViewHook((View) table) : new ParserSelectHook();
    }

    public Tree onWhereClause(Tree where) throws StandardException {
        return where;
    }

    /** True when the hook limits the select. Called before the columns are parsed. */
    public boolean onLimit(SQL sql) throws StandardException {
        return false;
    }

    /** The group by expressions the table brings; the select adds its own to the list. */
    public List<Tree> onGroupBy(SQL sql, GroupBy group) throws StandardException {
        return new ArrayList<>();
    }

    /** True when the hook has added the column to the select. */
    public boolean onParseResultColumn(ResultColumn col, Parser parser, List<RefTree> vrefLeft, List<RefTree> vrefRight,
            Map<String, HAggregatesData> haggregates, Set<RefTree> vrefSelect) throws StandardException {
        return false;
    }

    /** The orders the table brings, on the columns of the select. */
    public List<SQL.Order> onOrderBy(Parser parser, List<String> selectName, List<SQL.Type> selectType, List<Boolean> selectDim, List<Tree> select)
            throws StandardException {
        return Collections.emptyList();
    }

    private static final class ViewHook extends ParserSelectHook {
        private final View view;

        ViewHook(View view) {
            this.view = view;
        }

        @Override
        public Tree onWhereClause(Tree where) throws StandardException {
            Tree viewWhere = view.getSQL().getWhere().getTree();
            if (viewWhere == null) {
                return where;
            }
            viewWhere = CloneTree.clone(viewWhere);
            if (where == null) {
                return viewWhere;
            }
            BoolAnds ands = new BoolAnds();
            ands.setOps(new ArrayList<>(Arrays.asList(where, viewWhere)));
            return ands;
        }

        @Override
        public boolean onLimit(SQL sql) throws StandardException {
            SQL viewSql = view.getSQL();
            // a view that groups makes the select group before its columns are parsed
            sql.isGroup |= viewSql.isGroup;
            if (viewSql.limit < 0 || !viewSql.hasLimit()) {
                return false;
            }
            sql.limit = Math.min(sql.limit, viewSql.limit);
            return true;
        }

        @Override
        public List<Tree> onGroupBy(SQL sql, GroupBy group) throws StandardException {
            List<Tree> list = new ArrayList<>();
            SQL viewSql = view.getSQL();
            if (viewSql.groupBy != null) {
                for (Tree t : viewSql.groupBy) {
                    list.add(CloneTree.clone(t));
                }
            }
            return list;
        }

        @Override
        public boolean onParseResultColumn(ResultColumn col, Parser parser, List<RefTree> vrefLeft, List<RefTree> vrefRight,
                Map<String, HAggregatesData> haggregates, Set<RefTree> vrefSelect) throws StandardException {
            SQL viewSql = view.getSQL();
            if (col instanceof AllResultColumn && viewSql.isGroup) {
                // * on a view that groups: each column of the view, as its statement computes it
                List<Field> columns = view.getColumns();
                for (int i = 0; i < columns.size(); i++) {
                    Tree tree = CloneTree.clone(viewSql.select[i]);
                    parser.getColsAlias().put(parser.handleFieldForSelect(columns.get(i).getName(), tree, vrefLeft, vrefRight, haggregates, vrefSelect), tree);
                }
                return true;
            }
            if (!(col.getExpression() instanceof ColumnReference)) {
                return false;
            }
            String name = ((ColumnReference) col.getExpression()).getColumnName().toLowerCase();
            Integer position = view.getFieldPosition(name);
            if (position == null || !(viewSql.select[position] instanceof AggregateOp)) {
                return false;
            }
            Tree tree = CloneTree.clone(viewSql.select[position]);
            String colName = parser.handleFieldForSelect(col.getName() != null ? col.getName() : name, tree, vrefLeft, vrefRight, haggregates, vrefSelect);
            parser.getColsAlias().put(colName, tree);
            return true;
        }

        @Override
        public List<SQL.Order> onOrderBy(Parser parser, List<String> selectName, List<SQL.Type> selectType, List<Boolean> selectDim, List<Tree> select)
                throws StandardException {
            SQL viewSql = view.getSQL();
            if (viewSql.orders == null) {
                return Collections.emptyList();
            }
            List<SQL.Order> orders = new ArrayList<>();
            for (SQL.Order o : viewSql.orders) {
                SQL.Order order = (SQL.Order) o.clone();
                if (order.asName != null && parser.buildOrder(order, selectName, selectType, selectDim, select)) {
                    orders.add(order);
                }
            }
            return orders;
        }
    }
}
