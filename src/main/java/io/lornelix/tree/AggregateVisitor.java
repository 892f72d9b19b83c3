package io.lornelix.tree;

import com.foundationdb.sql.parser.AggregateNode;
import com.foundationdb.sql.parser.StaticMethodCallNode;
import com.foundationdb.sql.parser.SubqueryNode;
import com.foundationdb.sql.parser.Visitable;
import com.foundationdb.sql.parser.Visitor;
import com.foundationdb.sql.parser.WindowFunctionNode;

/**
 * Finds whether a select list holds an aggregate (COUNT, SUM... or FIX), which makes the select
 * a group by. Window functions and subqueries are not looked into.
 */
public class AggregateVisitor implements Visitor {
    private boolean aggregateFound;

    public boolean isAggregateFound() {
        return aggregateFound;
    }

    @Override
    public Visitable visit(Visitable node) {
        if (node instanceof AggregateNode
                || (node instanceof StaticMethodCallNode && "fix".equalsIgnoreCase(((StaticMethodCallNode) node).getMethodName()))) {
            aggregateFound = true;
        }
        return node;
    }

    @Override
    public boolean visitChildrenFirst(Visitable node) {
        return false;
    }

    @Override
    public boolean stopTraversal() {
        return aggregateFound;
    }

    @Override
    public boolean skipChildren(Visitable node) {
        return node instanceof WindowFunctionNode || node instanceof SubqueryNode;
    }
}
