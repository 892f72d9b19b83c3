/*
 * Sets up an UNLOAD on the SQL object shared with the owning Parser. It skips the first word and
 * an optional TABLE, takes an optional table name into sql.vtable, and rejects any further word.
 */
package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;

import io.lornelix.tree.Parser;
import io.lornelix.tree.SParse;
import io.lornelix.tree.SQL;

/**
 * UNLOAD [TABLE] [table]: frees the memory of the table, or of every table.
 */
public class ParseUnload {
    private static final String SEP = " \r\n\t";
    private final Parser owner;
    private final SQL sql;

    public ParseUnload(Parser owner) {
        this.owner = owner;
        this.sql = owner.getSql();
    }

    public void parseUnload(String s) throws StandardException {
        sql.operation = SQL.Operation.UNLOAD;
        SParse src = new SParse(s);
        src.next(SEP);
        src.testNext(SEP, "table");
        String name = src.next(SEP);
        // Without a name, sql.vtable is not assigned here.
        if (name != null) {
            sql.vtable = owner.parseTableName(name);
        }
        String rest = src.next(SEP);
        if (rest != null) {
            throw new StandardException("Unexpected " + rest + " in UNLOAD");
        }
    }
}
