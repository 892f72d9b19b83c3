/*
 * Sets up a SYNCHRONIZE on the SQL object shared with the owning Parser. It skips the first word
 * and an optional TABLE, then reads the required table name. It then either flags the whole table
 * with ALL or adds each key=value pair after PARTITION to the synchro settings. Leftover text is
 * rejected, and the result schema is the one INSERT uses for a load.
 */
package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;

import io.lornelix.file.PartFile;
import io.lornelix.tree.Parser;
import io.lornelix.tree.SParse;
import io.lornelix.tree.SQL;

/**
 * SYNCHRONIZE [TABLE] table [ALL | PARTITION (key='value', ...)]: reloads the table from its
 * source, whole (ALL), by partition, or by stream when the source allows it.
 */
public class ParseSynchronize {
    private static final String SEP = " \r\n\t";
    private final Parser owner;
    private final SQL sql;

    public ParseSynchronize(Parser owner) {
        this.owner = owner;
        this.sql = owner.getSql();
    }

    public void parseSynchronize(String s) throws StandardException {
        sql.operation = SQL.Operation.SYNCHRONIZE;
        SParse src = new SParse(s);
        src.next(SEP);
        src.testNext(SEP, "table");
        String name = src.next(SEP);
        if (name == null) {
            throw new StandardException("Syntax: SYNCHRONIZE table [ALL | PARTITION (key='value', ...)]");
        }
        sql.vtable = owner.parseTableName(name);
        if (src.testNext(SEP, "all")) {
            sql.getSynchro().setAll(true);
        } else if (src.testNext(SEP + "(", "partition")) {
            // The rest of the statement is taken whole, so nothing is left for the leftover check
            // below.
            String list = src.nextEnd();
            if (list == null || list.isEmpty()) {
                throw new StandardException("PARTITION needs key='value' pairs");
            }
            // The opening bracket is optional, but the closing one is required. "(k='a', j='b')"
            // becomes "k='a', j='b'", which is split on commas.
            if (list.startsWith("(")) {
                list = list.substring(1);
            }
            if (!list.endsWith(")")) {
                throw new StandardException("The partitions of SYNCHRONIZE must end with ')'");
            }
            SParse parts = new SParse(list.substring(0, list.length() - 1));
            String part;
            while ((part = parts.next(",")) != null) {
                // The '=' must come after position 0, so the key is not empty: "=x" and "x" are
                // both rejected.
                if (part.indexOf('=') <= 0) {
                    throw new StandardException("key='value' expected, not " + part.trim());
                }
                sql.getSynchro().addDataPartition(new PartFile.KeyValue(part.trim()));
            }
        }
        // Catches words after the name or after ALL; after PARTITION, nextEnd has already consumed
        // everything.
        String rest = src.next(SEP);
        if (rest != null) {
            throw new StandardException("Unexpected " + rest + " in SYNCHRONIZE");
        }
        sql.setResultSchema(new String[][]{{"path", "STRING"}, {"inserts", "BIGINT"}, {"errors", "BIGINT"}, {"message", "STRING"}});
    }
}
