package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;

import io.lornelix.tree.Parser;
import io.lornelix.tree.SParse;
import io.lornelix.tree.SQL;

/**
 * APPLY TOPOLOGY [table]: writes the data of the table, or of every table, out for the partitions
 * of the current cluster.
 */
public class ParseTopology {
    private static final String SEP = " \r\n\t";
    private final Parser owner;
    private final SQL sql;

    public ParseTopology(Parser owner) {
        this.owner = owner;
        this.sql = owner.getSql();
    }

    public void parse(String s) throws StandardException {
        sql.operation = SQL.Operation.APPLY_TOPOLOGY;
        SParse src = new SParse(s);
        src.next(SEP);
        if (!src.testNext(SEP, "topology")) {
            throw new StandardException("Syntax: APPLY TOPOLOGY [table]");
        }
        src.testNext(SEP, "on");
        String name = src.next(SEP);
        if (name != null) {
            sql.vtable = owner.parseTableName(name);
        }
    }
}
