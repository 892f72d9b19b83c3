/*
 * Parses what follows the name in CREATE VIEW: an optional column list, then AS and the select
 * text. The select text is stored as written in a new View, with the schema, the columns and the
 * owner's user. The schema must exist. An existing table or view of that name is an error, unless
 * IF NOT EXISTS is given and the existing object is a view.
 */
package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;

import io.lornelix.Field;
import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.View;
import io.lornelix.tree.Parser;
import io.lornelix.tree.SParse;
import io.lornelix.tree.SQL;

import java.util.ArrayList;
import java.util.List;

/**
 * CREATE VIEW [IF NOT EXISTS] name [(column, ...)] AS SELECT ...: the view is built (its select
 * parsed, for the user) and set on the statement; each node then creates it.
 */
class ParseCreateView {

    void parse(Parser owner, SQL sql, String schemaName, String tableName, boolean ifNotExists, SParse src) throws StandardException {
        sql.operation = SQL.Operation.CREATE_VIEW;
        Schema schema = Schemas.get(schemaName);
        if (schema == null) {
            throw new StandardException("Schema " + schemaName + " doesn't exist");
        }
        sql.setSchema(schema.getName());
        String rest = src.nextEnd();
        if (rest == null || rest.isEmpty()) {
            throw new StandardException("Syntax: CREATE VIEW name [(columns)] AS SELECT ...");
        }
        List<Field> columns = new ArrayList<>();
        // the '(' of the column list may have ended the name
        if (rest.startsWith("(") || !startsWithWord(rest, "as")) {
            // Any text not starting with the word AS is read as a column list, with or without its
            // opening parenthesis; both the list and some text after it must be found.
            SParse cols = new SParse(rest.startsWith("(") ? rest.substring(1) : rest);
            String list = cols.next(")", "(", ")");
            rest = cols.nextEnd();
            if (list == null || rest == null) {
                throw new StandardException("AS SELECT expected after the columns of the view");
            }
            // Each name is unquoted, lower-cased and typed STRING; empty entries, such as one left
            // by a trailing comma, are skipped.
            for (String c : list.split(",")) {
                String name = ParserUtils.unquoteAll(c).toLowerCase();
                if (!name.isEmpty()) {
                    columns.add(new Field().init(name, Field.Type.STRING, false, false));
                }
            }
        }
        if (!startsWithWord(rest, "as")) {
            throw new StandardException("AS SELECT expected in CREATE VIEW, found: " + rest);
        }
        // Cuts the two letters of AS; startsWithWord has already required whitespace after them,
        // so "ASSELECT" is not taken as AS.
        String statement = rest.substring(2).trim();
        VTable existing = Schemas.getVTable(schema.getName(), tableName);
        if (existing != null) {
            // With IF NOT EXISTS, an existing view makes the statement a no-op that still carries
            // that view; an existing table fails in both cases.
            if (ifNotExists && existing instanceof View) {
                sql.operation = SQL.Operation.NONE;
                sql.view = (View) existing;
                return;
            }
            throw new StandardException("Table or view " + schema.getName() + "." + tableName + " already exists");
        }
        sql.view = new View(tableName, schema, statement, columns, owner.getUser());
    }

    /**
     * Matches the word case-insensitively at the start of the text and requires at least one
     * whitespace character right after it.
     */
    private static boolean startsWithWord(String s, String word) {
        return s.regionMatches(true, 0, word, 0, word.length()) && s.length() > word.length() && Character.isWhitespace(s.charAt(word.length()));
    }
}
