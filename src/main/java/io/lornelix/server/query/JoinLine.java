package io.lornelix.server.query;

import io.lornelix.Table;
import io.lornelix.joins.JoinComputer;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

import java.io.IOException;

/**
 * The rows of a select with joins: each row of the main table stands for each of its
 * combinations of joined rows that passes the where terms on joined columns. The joins of a line
 * are set up at its first row.
 */
final class JoinLine {

    private JoinLine() {
    }

    interface Action {
        void run() throws IOException;
    }

    /**
     * Runs the action on the line, or on each combination of joined rows of its current row.
     */
    static void forEach(Line line, Action action) throws IOException {
        SQL sql = line.getSql();
        if (sql.joins == null || sql.joins.length == 0) {
            action.run();
            return;
        }
        if (line.joinComputer == null) {
            line.joinComputer = new JoinComputer(sql.joins);
            line.joinComputer.setUp(line);
        }
        Table.JoinRow[] rows = line.joinComputer.joinTables(line);
        if (rows == null) {
            return;
        }
        while (line.joinComputer.setJoinLine(line, rows)) {
            if (sql.testWhere(line, sql.getWhere().getJoins())) {
                action.run();
            }
        }
    }
}
