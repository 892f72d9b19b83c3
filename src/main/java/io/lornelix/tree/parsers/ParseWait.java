package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;

import io.lornelix.tree.Parser;
import io.lornelix.tree.SQL;

/**
 * PAUSE ms: waits that long. WAITINIT [ms]: waits until the node serves with its warehouse
 * loaded, at most ms (one minute by default), and answers whether it is ready.
 */
public class ParseWait {
    public static final int DEFAULT_WAIT_INIT_MS = 60_000;
    private final SQL sql;

    public ParseWait(Parser owner) {
        this.sql = owner.getSql();
    }

    /** True for a WAITINIT statement, the only one a node that is starting accepts. */
    public static boolean isWaitInit(String statement) {
        if (statement == null) {
            return false;
        }
        String s = statement.trim();
        // comment lines in front of the statement
        while (s.startsWith("--")) {
            int nl = s.indexOf('\n');
            s = nl < 0 ? "" : s.substring(nl + 1).trim();
        }
        return s.toLowerCase().startsWith("waitinit");
    }

    /** lows: the statement in lower case. */
    public void parse(String lows) throws StandardException {
        String[] toks = ParserUtils.extractTokens(lows);
        boolean waitInit = toks[0].startsWith("waitinit");
        sql.operation = waitInit ? SQL.Operation.WAIT_INIT : SQL.Operation.PAUSE;
        if (toks.length > 2) {
            throw new StandardException("Syntax: " + (waitInit ? "WAITINIT [ms]" : "PAUSE ms"));
        }
        if (toks.length == 2) {
            try {
                sql.pause = Integer.parseInt(toks[1]);
            } catch (NumberFormatException e) {
                throw new StandardException("A time in milliseconds is expected, not " + toks[1]);
            }
            if (sql.pause < 0) {
                throw new StandardException("The time must not be negative");
            }
        } else if (waitInit) {
            sql.pause = DEFAULT_WAIT_INIT_MS;
        } else {
            throw new StandardException("PAUSE needs a time in milliseconds");
        }
        if (waitInit) {
            sql.setResultSchema(new String[][]{{"ready", "BOOLEAN"}});
        }
    }
}
