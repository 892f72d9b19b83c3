/*
 * Fills a WindowFunctionTree from the SQL parser's window nodes. The first parse sets the
 * operands, the aggregate's operand for an aggregate over a window and none otherwise, then hands
 * the inline window definition to the second. The second turns each PARTITION BY and ORDER BY
 * expression into a tree through the Parser and stores them, with the sort directions, on the
 * tree. Both change the given tree in place and return it.
 */
package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;
import com.foundationdb.sql.parser.AggregateNode;
import com.foundationdb.sql.parser.AggregateWindowFunctionNode;
import com.foundationdb.sql.parser.OrderByColumn;
import com.foundationdb.sql.parser.OrderByList;
import com.foundationdb.sql.parser.PartitionByColumn;
import com.foundationdb.sql.parser.PartitionByList;
import com.foundationdb.sql.parser.WindowDefinitionNode;
import com.foundationdb.sql.parser.WindowFunctionNode;

import io.lornelix.tree.Parser;
import io.lornelix.tree.Tree;
import io.lornelix.tree.ValNum;
import io.lornelix.tree.func.delegation.WindowFunctionTree;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the OVER clause of a window function (and the operand of an aggregate over a window)
 * into its tree.
 */
public final class ParseWindowFunction {

    /**
     * Only the static methods are used; no instance is made.
     */
    private ParseWindowFunction() {
    }

    public static WindowFunctionTree parse(Parser parser, WindowFunctionTree tree, WindowFunctionNode node) throws StandardException {
        if (node instanceof AggregateWindowFunctionNode) {
            AggregateNode agg = ((AggregateWindowFunctionNode) node).getAggregateFunction();
            // DISTINCT is rejected before the operand is parsed.
            if (agg.isDistinct()) {
                throw new StandardException("DISTINCT is not supported in " + agg.getAggregateName() + " OVER");
            }
            Tree operand = parser.parseExpression(agg.getOperand(), Parser.ParseContext.GENERAL);
            // COUNT(*) is written COUNT(1)
            tree.ops = new Tree[] {operand != null ? operand : new ValNum(1)};
        } else {
            // Window functions that are not aggregates get an empty operand array, not null.
            tree.ops = new Tree[0];
        }
        // A window referred to by name is not a WindowDefinitionNode and is rejected.
        if (!(node.getWindow() instanceof WindowDefinitionNode)) {
            throw new StandardException("Named windows are not supported");
        }
        return parse(parser, tree, (WindowDefinitionNode) node.getWindow());
    }

    public static WindowFunctionTree parse(Parser parser, WindowFunctionTree tree, WindowDefinitionNode window) throws StandardException {
        List<Tree> partition = new ArrayList<>();
        PartitionByList partitionBy = window.getPartitionByList();
        if (partitionBy != null) {
            for (PartitionByColumn col : partitionBy) {
                partition.add(parser.parseExpression(col.getColumnExpression(), Parser.ParseContext.GENERAL));
            }
        }
        List<Tree> order = new ArrayList<>();
        OrderByList orderBy = window.getOrderByList();
        // directions is aligned by index with order, true meaning ascending: ORDER BY a, b DESC
        // gives [true, false].
        boolean[] directions = new boolean[orderBy == null ? 0 : orderBy.size()];
        if (orderBy != null) {
            for (int i = 0; i < orderBy.size(); i++) {
                OrderByColumn col = orderBy.get(i);
                order.add(parser.parseExpression(col.getExpression(), Parser.ParseContext.GENERAL));
                directions[i] = col.isAscending();
            }
        }
        // Without a PARTITION BY or ORDER BY clause, the tree gets empty lists rather than null.
        tree.setPartitionByColumns(partition);
        tree.setOrderBy(order, directions);
        return tree;
    }
}
