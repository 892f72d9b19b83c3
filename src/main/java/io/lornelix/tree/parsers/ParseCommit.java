/*
 * Parses COMMIT into the statement. It sets the operation, an optional FORCE modifier, and the
 * table as resolved by the owning parser.
 */
package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;

import io.lornelix.tree.Parser;
import io.lornelix.tree.SParse;
import io.lornelix.tree.SQL;

/**
 * COMMIT [FORCE] table [FORCE]: makes the rows loaded into the table visible. FORCE commits a load
 * flagged as too big.
 */
public class ParseCommit {
    private static final String SEP = " \r\n\t";
    private final Parser owner;
    private final SQL sql;

    public ParseCommit(Parser owner) {
        this.owner = owner;
        this.sql = owner.getSql();
    }

    public void parse(String s) throws StandardException {
        sql.operation = SQL.Operation.COMMIT;
        SParse src = new SParse(s);
        // Skips the COMMIT keyword itself.
        src.next(SEP);
        String name = null;
        String tok;
        while ((tok = src.next(SEP)) != null) {
            // FORCE may come before or after the name, so COMMIT FORCE t and COMMIT t FORCE both
            // give t with FORCE. A second name is an error.
            if ("force".equalsIgnoreCase(tok)) {
                sql.modifier = SQL.OperationModifier.FORCE;
            } else if (name == null) {
                name = tok;
            } else {
                throw new StandardException("Unexpected " + tok + " in COMMIT");
            }
        }
        if (name == null) {
            throw new StandardException("COMMIT needs a table: COMMIT [FORCE] table");
        }
        sql.vtable = owner.parseTableName(name);
    }
}
