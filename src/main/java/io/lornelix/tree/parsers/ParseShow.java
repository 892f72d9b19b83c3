package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;

import io.lornelix.Schemas;
import io.lornelix.tree.Parser;
import io.lornelix.tree.SParse;
import io.lornelix.tree.SQL;

/**
 * The SHOW statements that need more than a keyword: what to list, and the result schema.
 */
public class ParseShow {
    private static final String SEP = " \r\n\t";
    private static final String[][] TABLES = {{"tab_name", "STRING"}};
    private static final String[][] TABLES_WITH_SCHEMA = {{"database", "STRING"}, {"tab_name", "STRING"}};

    /** The properties of an index in SHOW INDEXES, one row each. */
    public enum IndexKeys {
        MAIN, COUNT, SIZE, ON_ERROR, KEY, VALUE, AGGREGATE, PREJOIN
    }

    private final Parser owner;
    private final SQL sql;

    public ParseShow(Parser owner) {
        this.owner = owner;
        this.sql = owner.getSql();
    }

    /** SHOW GRANT [USER|ROLE name] [ON [TABLE|SCHEMA|DATABASE] name]. */
    public void parseShowGrant(SParse src) throws StandardException {
        if (src.testNext(SEP, "user") || src.testNext(SEP, "role")) {
            sql.showUser = src.next(SEP);
        }
        if (src.testNext(SEP, "on")) {
            if (src.testNext(SEP, "schema") || src.testNext(SEP, "database")) {
                String name = ParserUtils.unquoteAll(required(src, "SCHEMA")).toLowerCase();
                if (Schemas.get(name) == null) {
                    throw new StandardException("Schema " + name + " doesn't exist");
                }
                sql.setSchema(name);
            } else {
                src.testNext(SEP, "table");
                sql.vtable = owner.parseTableName(required(src, "TABLE"));
            }
        }
        if (sql.vtable != null) {
            sql.setResultSchema(new String[][]{{"principal_name", "STRING"}, {"principal_type", "STRING"}, {"privilege", "STRING"}, {"columns", "STRING"}});
        } else {
            sql.setResultSchema(new String[][]{{"principal_name", "STRING"}, {"principal_type", "STRING"}, {"privilege", "STRING"}});
        }
    }

    /** SHOW INDEXES [IN|FROM|ON] table [OLD]: one row by property of each index (OLD: one row by index). */
    public void parseShowIndexes(SParse src) throws StandardException {
        if (!src.testNext(SEP, "in") && !src.testNext(SEP, "from")) {
            src.testNext(SEP, "on");
        }
        sql.vtable = owner.parseTableName(required(src, "SHOW INDEXES IN"));
        if (src.testNext(SEP, "old")) {
            sql.showOp = "indexesOld";
            sql.setResultSchema(new String[][]{{"index", "STRING"}, {"count", "BIGINT"}, {"size", "BIGINT"}, {"dimensions", "STRING"},
                {"values", "STRING"}, {"aggregates", "STRING"}, {"prejoin", "STRING"}});
        } else {
            sql.setResultSchema(new String[][]{{"index", "STRING"}, {"property", "STRING"}, {"value", "STRING"}});
        }
    }

    /** SHOW TABLES [IN|FROM schema | IN ALL] [LIKE 'pattern']. */
    public void parseShowTable(SParse src) throws StandardException {
        parseShowTables(src);
    }

    /** SHOW VIEWS [IN|FROM schema | IN ALL] [LIKE 'pattern']. */
    public void parseShowViews(SParse src) throws StandardException {
        parseShowTables(src);
    }

    private void parseShowTables(SParse src) throws StandardException {
        sql.setResultSchema(TABLES);
        if (src.testNext(SEP, "in") || src.testNext(SEP, "from")) {
            String schema = ParserUtils.unquoteAll(required(src, "IN")).toLowerCase();
            if ("all".equals(schema) || "%".equals(schema)) {
                sql.setSchema("%");
                sql.setResultSchema(TABLES_WITH_SCHEMA);
            } else {
                sql.setSchema(schema);
            }
        } else {
            // the schema that USE has set for the session
            sql.setSchema(owner.getCurrentSchema().getName());
        }
        parseLike(src);
    }

    /** SHOW MASTERS: the nodes that run a master. */
    public void parseShowMasterNodes() {
        sql.setResultSchema(new String[][]{{"host", "STRING"}, {"monitor_port", "INT"}});
    }

    /** SHOW ALIAS [IN|FOR table]. */
    public void parseShowAlias(SParse src) throws StandardException {
        if (src.testNext(SEP, "in") || src.testNext(SEP, "for") || src.testNext(SEP, "on")) {
            sql.vtable = owner.parseTableName(required(src, "ALIAS"));
        }
        sql.setResultSchema(new String[][]{{"alias", "STRING"}, {"schema", "STRING"}, {"table", "STRING"}});
    }

    /** SHOW CONFIG [LIKE 'pattern']: the options and their values; the pattern takes % and _. */
    public void parseShowConfig(SParse src) throws StandardException {
        sql.operation = SQL.Operation.SHOW_CONFIG;
        sql.setResultSchema(new String[][]{{"key", "STRING"}, {"value", "STRING"}});
        parseLike(src);
    }

    private void parseLike(SParse src) throws StandardException {
        if (src.testNext(SEP, "like")) {
            sql.showOpLike = ParserUtils.unquoteAll(required(src, "LIKE"));
        }
        String rest = src.next(SEP);
        if (rest != null) {
            throw new StandardException("Unexpected " + rest + " in SHOW " + sql.showOp.toUpperCase());
        }
    }

    private static String required(SParse src, String keyword) throws StandardException {
        String v = src.next(SEP);
        if (v == null) {
            throw new StandardException(keyword + " needs a name");
        }
        return v;
    }
}
