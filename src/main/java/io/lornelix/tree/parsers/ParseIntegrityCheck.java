/*
 * Sets up an integrity check on the SQL object shared with the owning Parser. After the first word
 * it requires TABLE, takes an optional table name, and sets a result schema with one row for each
 * node, schema, table and index, plus a message.
 */
package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;

import io.lornelix.tree.Parser;
import io.lornelix.tree.SParse;
import io.lornelix.tree.SQL;

/**
 * CHECK TABLE [table]: checks the integrity of the indexes of the table, or of every table, on
 * each node.
 */
public class ParseIntegrityCheck {
    private static final String SEP = " \r\n\t";
    private final Parser owner;
    private final SQL sql;

    public ParseIntegrityCheck(Parser owner) {
        this.owner = owner;
        this.sql = owner.getSql();
    }

    public void parse(String s) throws StandardException {
        sql.operation = SQL.Operation.TABLE_INTEGRITY_CHECK;
        SParse src = new SParse(s);
        src.next(SEP);
        if (!src.testNext(SEP, "table")) {
            throw new StandardException("Syntax: CHECK TABLE [table]");
        }
        String name = src.next(SEP);
        // Without a name, sql.vtable is not touched; words after the name are not checked.
        if (name != null) {
            sql.vtable = owner.parseTableName(name);
        }
        sql.setResultSchema(new String[][]{{"node", "INT"}, {"schema", "STRING"}, {"table", "STRING"}, {"index", "STRING"}, {"message", "STRING"}});
    }
}
