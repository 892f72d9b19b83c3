/*
 * Parses EXPORT into export parameters: the tables, the destination path, the format and the
 * separator. Tables are named one by one, or taken from one schema, or from all. ALL and SCHEMA
 * keep only tables that are not dummy, views or external; named tables are taken as the parser
 * resolves them. The result schema declares a table name and a row count for each exported table.
 */
package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;

import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.export.storage.ExportType;
import io.lornelix.server.ExportParameters;
import io.lornelix.tree.Parser;
import io.lornelix.tree.SParse;
import io.lornelix.tree.SQL;

import java.util.ArrayList;
import java.util.List;

/**
 * EXPORT [TABLE] table, ... | SCHEMA name | ALL TO 'path' [FORMAT CSV|TEXT|PARQUET]
 * [SEPARATOR 'c']: writes the rows of the tables under the path, one row of result per table.
 */
public class ParseExport {
    private static final String SEP = " \r\n\t";
    private final Parser owner;
    private final SQL sql;

    public ParseExport(Parser owner) {
        this.owner = owner;
        this.sql = owner.getSql();
    }

    public void parse(String s) throws StandardException {
        sql.operation = SQL.Operation.EXPORT;
        SParse src = new SParse(s);
        // Skips the EXPORT keyword.
        src.next(SEP);
        List<VTable> vtables = new ArrayList<>();
        if (src.testNext(SEP, "all")) {
            for (VTable vt : Schemas.getAllVTables()) {
                addTable(vtables, vt);
            }
        } else if (src.testNext(SEP, "schema") || src.testNext(SEP, "database")) {
            String name = src.next(SEP);
            Schema schema = name == null ? null : Schemas.get(ParserUtils.unquoteAll(name).toLowerCase());
            if (schema == null) {
                throw new StandardException("Unknown schema " + name);
            }
            for (VTable vt : schema.getAllVTables()) {
                addTable(vtables, vt);
            }
        } else {
            src.testNext(SEP, "table");
            String names = src.next(SEP, "", "");
            // Names are read until TO or a quoted token. Each token may hold several
            // comma-separated names, so "a,b c" gives a, b and c; empty pieces are skipped.
            while (names != null && !"to".equalsIgnoreCase(names) && !names.startsWith("'")) {
                for (String name : names.split(",")) {
                    if (!name.trim().isEmpty()) {
                        vtables.add(owner.parseTableName(name.trim()));
                    }
                }
                // The mark is set before each read, so restore puts back the token that ended the
                // list (TO or the path) for the check below.
                src.setRestoreMark();
                names = src.next(SEP);
            }
            src.restore();
        }
        if (!src.testNext(SEP, "to")) {
            throw new StandardException("Syntax: EXPORT tables TO 'path' [FORMAT format] [SEPARATOR 'c']");
        }
        String path = src.next(SEP);
        if (path == null) {
            throw new StandardException("EXPORT needs a destination path");
        }
        path = ParserUtils.unquoteAll(path);
        // Defaults are CSV, and the separator of the chosen type unless SEPARATOR gives one.
        ExportType type = ExportType.CSV;
        String separator = null;
        String tok;
        // FORMAT and SEPARATOR may come in either order and more than once; the last value is
        // kept.
        while ((tok = src.next(SEP)) != null) {
            if ("format".equalsIgnoreCase(tok)) {
                type = ExportType.fromString(ParserUtils.unquoteAll(required(src, tok)));
            } else if ("separator".equalsIgnoreCase(tok)) {
                separator = Parser.unescapeSQLString(required(src, tok));
            } else {
                throw new StandardException("Unexpected " + tok + " in EXPORT");
            }
        }
        // Also fails when ALL or SCHEMA find only views, dummy tables or external tables.
        if (vtables.isEmpty()) {
            throw new StandardException("No table to export");
        }
        sql.setExport(new ExportParameters(vtables, path, type, separator != null ? separator : type.getSeparator()));
        sql.setResultSchema(new String[][]{{"table", "STRING"}, {"rows", "BIGINT"}});
    }

    private static void addTable(List<VTable> vtables, VTable vt) {
        if (!vt.isDummy() && !vt.isView() && !vt.isExternal()) {
            vtables.add(vt);
        }
    }

    /**
     * Shared with IMPORT: reads the value after a keyword, and at the end of the text fails with
     * the keyword in upper case followed by "needs a value".
     */
    static String required(SParse src, String keyword) throws StandardException {
        String v = src.next(SEP);
        if (v == null) {
            throw new StandardException(keyword.toUpperCase() + " needs a value");
        }
        return v;
    }
}
