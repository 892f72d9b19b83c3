/*
 * Parses IMPORT into the target table and import parameters. The table is resolved by the owning
 * parser, and FROM gives the path; FORMAT and SEPARATOR are optional and may come in either order.
 * The result schema has the path, the insert and error counts, and a message.
 */
package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;

import io.lornelix.server.ImportParameters;
import io.lornelix.server.load.LoadContext;
import io.lornelix.tree.Parser;
import io.lornelix.tree.SParse;
import io.lornelix.tree.SQL;

/**
 * IMPORT [INTO] [TABLE] table FROM 'path' [FORMAT CSV|TEXT|PARQUET...] [SEPARATOR 'c']: loads into
 * the table the files an EXPORT wrote for it, then commits it. The answer is the one of a LOAD.
 */
public class ParseImport {
    private static final String SEP = " \r\n\t";
    private final Parser owner;
    private final SQL sql;

    public ParseImport(Parser owner) {
        this.owner = owner;
        this.sql = owner.getSql();
    }

    public void parse(String s) throws StandardException {
        sql.operation = SQL.Operation.IMPORT;
        SParse src = new SParse(s);
        // Skips IMPORT; INTO and TABLE are optional and consumed when present.
        src.next(SEP);
        src.testNext(SEP, "into");
        src.testNext(SEP, "table");
        String name = src.next(SEP);
        // A FROM in the name position means the table was left out.
        if (name == null || "from".equalsIgnoreCase(name)) {
            throw new StandardException("Syntax: IMPORT INTO table FROM 'path' [FORMAT format] [SEPARATOR 'c']");
        }
        sql.vtable = owner.parseTableName(name);
        if (!src.testNext(SEP, "from")) {
            throw new StandardException("FROM 'path' expected after the table of IMPORT");
        }
        // The path is kept as written, and unquoted only when the parameters are built.
        String path = ParseExport.required(src, "from");
        LoadContext.Format format = LoadContext.Format.CSV;
        String separator = null;
        String tok;
        while ((tok = src.next(SEP)) != null) {
            if ("format".equalsIgnoreCase(tok)) {
                String f = ParseExport.required(src, tok);
                // Decoding gives null for an unknown name, which fails the statement with the name
                // as written.
                format = LoadContext.decode(ParserUtils.unquoteAll(f));
                if (format == null) {
                    throw new StandardException("Unknown format " + f);
                }
            } else if ("separator".equalsIgnoreCase(tok)) {
                separator = Parser.unescapeSQLString(ParseExport.required(src, tok));
            } else {
                throw new StandardException("Unexpected " + tok + " in IMPORT");
            }
        }
        // Without SEPARATOR, the format's default separator is used; with no FORMAT either, that
        // is the CSV one.
        sql.setImportParameters(new ImportParameters(ParserUtils.unquoteAll(path), format,
                separator != null ? separator : LoadContext.getDefaultSeparator(format)));
        sql.setResultSchema(new String[][]{{"path", "STRING"}, {"inserts", "BIGINT"}, {"errors", "BIGINT"}, {"message", "STRING"}});
    }
}
