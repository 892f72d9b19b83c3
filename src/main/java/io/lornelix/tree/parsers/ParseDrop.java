/*
 * Parses DROP into an operation and its target. Tables and views are resolved and checked against
 * the kind named; schemas are checked to exist; users are looked up only when IF EXISTS is given.
 * IF EXISTS on a missing target sets the operation to NONE. Any token after the name fails the
 * statement, except CASCADE after a schema.
 */
package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;

import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.admin.HiveAuthProvider;
import io.lornelix.tree.Parser;
import io.lornelix.tree.SParse;
import io.lornelix.tree.SQL;

import java.io.IOException;

/**
 * DROP TABLE|VIEW [IF EXISTS] name, DROP SCHEMA|DATABASE [IF EXISTS] name [CASCADE],
 * DROP USER [IF EXISTS] name. IF EXISTS on a missing object makes the statement do nothing.
 */
public class ParseDrop {
    private static final String SEP = " \r\n\t";
    private final Parser owner;
    private final SQL sql;

    public ParseDrop(Parser owner) {
        this.owner = owner;
        this.sql = owner.getSql();
    }

    public void parseDrop(String s) throws StandardException {
        SParse src = new SParse(s);
        // Skips the DROP keyword.
        src.next(SEP);
        String what = src.next(SEP);
        if (what == null) {
            throw new StandardException("DROP needs TABLE, VIEW, SCHEMA, DATABASE or USER");
        }
        what = what.toLowerCase();
        boolean ifExists = false;
        // IF must be followed by EXISTS, otherwise the statement fails.
        if (src.testNext(SEP, "if")) {
            if (!src.testNext(SEP, "exists")) {
                throw new StandardException("IF should be followed by EXISTS");
            }
            ifExists = true;
        }
        String name = src.next(SEP);
        if (name == null) {
            throw new StandardException("DROP " + what.toUpperCase() + " needs a name");
        }
        switch (what) {
            case "table":
            case "view":
                dropTable(name, "view".equals(what), ifExists);
                break;
            case "schema":
            case "database":
                // Schema names are unquoted and lower-cased before the lookup.
                dropSchema(ParserUtils.unquoteAll(name).toLowerCase(), ifExists);
                // CASCADE is consumed and has no other effect; after a table, view or user name it
                // falls to the trailing-token check instead.
                src.testNext(SEP, "cascade");
                break;
            case "user":
                // The user store is read only with IF EXISTS, thanks to the short-circuit; without
                // it, DROP_USER is set even for a missing user. The user carries the unquoted
                // name.
                sql.operation = ifExists && !userExists(ParserUtils.unquoteAll(name)) ? SQL.Operation.NONE : SQL.Operation.DROP_USER;
                sql.setCreateUser(new HiveAuthProvider.User(ParserUtils.unquoteAll(name), null, false));
                break;
            default:
                throw new StandardException("DROP " + what.toUpperCase() + " is not supported");
        }
        // Any leftover token, as in DROP TABLE t x, fails the statement.
        String rest = src.next(SEP);
        if (rest != null) {
            throw new StandardException("Unexpected " + rest + " in DROP");
        }
    }

    private void dropTable(String name, boolean view, boolean ifExists) throws StandardException {
        sql.operation = SQL.Operation.DROP;
        // The name is resolved with the owner's session id, and a dummy table counts as missing.
        Schemas.SchemaTable st = Schemas.getTableFromName(name, owner.getHiveSessionId());
        VTable vtable = Schemas.getVTable(st.getSchema(), st.getTable());
        if (vtable == null || vtable.isDummy()) {
            if (ifExists) {
                sql.operation = SQL.Operation.NONE;
                return;
            }
            throw new StandardException("Unknown " + (view ? "view " : "table ") + st);
        }
        // A table named in DROP VIEW, or a view named in DROP TABLE, fails even with IF EXISTS.
        if (view != vtable.isView()) {
            throw new StandardException(st + (view ? " is not a view, use DROP TABLE" : " is a view, use DROP VIEW"));
        }
        sql.vtable = vtable;
        sql.setSchema(vtable.getSchema().getName());
    }

    /**
     * An IOException from the user store is turned into a StandardException.
     */
    private static boolean userExists(String name) throws StandardException {
        try {
            return HiveAuthProvider.exists(name);
        } catch (IOException e) {
            throw new StandardException("Cannot read the users: " + e.getMessage());
        }
    }

    private void dropSchema(String name, boolean ifExists) throws StandardException {
        sql.operation = SQL.Operation.DROP_SCHEMA;
        if (Schemas.get(name) == null) {
            if (ifExists) {
                sql.operation = SQL.Operation.NONE;
                return;
            }
            throw new StandardException("Schema " + name + " doesn't exist");
        }
        sql.setSchema(name);
    }
}
