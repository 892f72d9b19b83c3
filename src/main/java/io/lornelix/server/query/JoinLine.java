package io.lornelix.server.query;

import io.lornelix.Index;
import io.lornelix.Table;
import io.lornelix.joins.JoinComputer;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;

import java.io.IOException;

/**
 * The line of a select with joins: each row of the main table stands for each of its
 * combinations of joined rows that passes the where terms on joined columns.
 */
final class JoinLine extends Line {

    private final JoinComputer joins;
    private final Tree where;

    private JoinLine(SQL sql, Index index) throws IOException {
        super(sql, index);
        joins = new JoinComputer(sql.joins);
        joins.setUp(this);
        where = sql.getWhere().getJoins();
    }

    static Line create(SQL sql, Index index) throws IOException {
        return sql.joins != null && sql.joins.length > 0 ? new JoinLine(sql, index) : new Line(sql, index);
    }

    interface Action {
        void run() throws IOException;
    }

    /**
     * Runs the action on the line, or on each combination of joined rows of its current row.
     */
    static void forEach(Line line, Action action) throws IOException {
        if (!(line instanceof JoinLine)) {
            action.run();
            return;
        }
        JoinLine join = (JoinLine) line;
        Table.JoinRow[] rows = join.joins.joinTables(line);
        if (rows == null) {
            return;
        }
        while (join.joins.setJoinLine(line, rows)) {
            if (line.getSql().testWhere(line, join.where)) {
                action.run();
            }
        }
    }
}
