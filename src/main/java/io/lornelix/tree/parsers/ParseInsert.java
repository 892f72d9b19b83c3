/*
 * Turns an INSERT statement into a LOAD on the shared SQL object, whose operation and result
 * schema are set first. parseInsert reads the table name and splits off an optional bracketed
 * column list. For SELECT it hands the remaining text to the loader as a data sample; for VALUES,
 * insertValues builds the rows in memory. insertValues maps the listed columns onto the table's
 * fields that have no calcSource, and values splits the text of one row into its literals.
 */
package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;

import io.lornelix.Field;
import io.lornelix.collection.Constants;
import io.lornelix.server.load.LoadContext;
import io.lornelix.tree.Parser;
import io.lornelix.tree.SParse;
import io.lornelix.tree.SQL;

import java.util.ArrayList;
import java.util.List;

/**
 * INSERT INTO [TABLE] table [(columns)] SELECT ... | VALUES (...), (...): a LOAD whose rows come
 * from the select, or from the statement itself. A row of VALUES gives the columns of the table in
 * order, or the listed columns, the others being null.
 */
public class ParseInsert {
    /**
     * The white space that separates words for SParse.next and testNext.
     */
    private static final String SEP = " \r\n\t";
    private final Parser owner;
    private final SQL sql;

    public ParseInsert(Parser owner, SQL sql) {
        this.owner = owner;
        this.sql = sql;
    }

    public void parseInsert(String s) throws StandardException {
        sql.operation = SQL.Operation.LOAD;
        sql.setResultSchema(new String[][]{{"path", "STRING"}, {"inserts", "BIGINT"}, {"errors", "BIGINT"}, {"message", "STRING"}});
        SParse src = new SParse(s);
        // Skips the first word, the INSERT keyword itself.
        src.next(SEP);
        if (!src.testNext(SEP, "into")) {
            throw new StandardException("Syntax: INSERT INTO table SELECT ... | VALUES (...)");
        }
        // TABLE is optional, so the result of the test is ignored.
        src.testNext(SEP, "table");
        String name = src.next(SEP);
        if (name == null) {
            throw new StandardException("INSERT INTO needs a table");
        }
        String rest = src.nextEnd();
        // A name written with its column list attached, such as "t(a,b)", gives the name "t" and
        // the rest "(a,b) values ...". Because p must be above 0, a name that starts with '(' is
        // not split.
        int p = name.indexOf('(');
        if (p > 0) {
            rest = name.substring(p) + (rest == null ? "" : " " + rest);
            name = name.substring(0, p);
        }
        sql.vtable = owner.parseTableName(name);
        if (rest == null || rest.isEmpty()) {
            throw new StandardException("INSERT needs a SELECT or VALUES");
        }
        List<String> columns = null;
        if (rest.startsWith("(")) {
            // a column list, or a select in brackets
            SParse cols = new SParse(rest.substring(1));
            // Reads the text inside the first pair of brackets; what follows the closing bracket
            // is kept in after.
            String list = cols.next(")", "(", ")");
            String after = cols.nextEnd();
            // The brackets are taken as a column list only when VALUES or SELECT follows them.
            // Otherwise rest is left as it was, so "(select * from s)" goes on whole as the data
            // sample.
            if (list != null && after != null && (startsWithWord(after, "values") || startsWithWord(after, "select"))) {
                columns = new ArrayList<>();
                for (String c : list.split(",")) {
                    // Names are unquoted and lower-cased here; insertValues matches them to fields
                    // ignoring case.
                    columns.add(ParserUtils.unquoteAll(c).toLowerCase());
                }
                rest = after;
            }
        }
        if (startsWithWord(rest, "values")) {
            // substring(6) drops the six letters of "values".
            insertValues(rest.substring(6), columns);
        } else {
            if (columns != null) {
                throw new StandardException("A column list is not supported with INSERT ... SELECT");
            }
            // The select text is not parsed here; it is stored for the loader to run.
            sql.getLoadParameters().setDataFormat(LoadContext.Format.SELECT);
            sql.getLoadParameters().setDataSample(rest);
        }
    }

    private static boolean startsWithWord(String s, String word) {
        // Matches word ignoring case, and only when it ends the text or is followed by a character
        // that is not a letter or digit. So "VALUES(" matches and "valuesx" does not.
        return s.regionMatches(true, 0, word, 0, word.length()) && (s.length() == word.length() || !Character.isLetterOrDigit(s.charAt(word.length())));
    }

    private void insertValues(String values, List<String> columns) throws StandardException {
        List<Field> stored = new ArrayList<>();
        for (Field f : sql.vtable.getFields()) {
            // Only fields with no calcSource take a value. Their order here is the order in which
            // a row of VALUES without a column list must give its values.
            if (f.calcSource == null) {
                stored.add(f);
            }
        }
        int[] positions = null;
        if (columns != null) {
            positions = new int[columns.size()];
            for (int i = 0; i < positions.length; i++) {
                positions[i] = -1;
                // Looks through every field without stopping, so if two stored fields share a
                // name, the last one wins. A column listed twice maps to the same position, and
                // its later value overwrites the earlier one.
                for (int f = 0; f < stored.size(); f++) {
                    if (stored.get(f).getName().equalsIgnoreCase(columns.get(i))) {
                        positions[i] = f;
                    }
                }
                if (positions[i] < 0) {
                    throw new StandardException("Unknown column " + columns.get(i));
                }
            }
        }
        int width = stored.size();
        List<String[]> rows = new ArrayList<>();
        SParse src = new SParse(values);
        String row;
        // Rows are separated by white space or commas. The bracket arguments keep each row's
        // "(...)" as one piece, which the check below relies on.
        while ((row = src.next(SEP + ",", "(", ")")) != null) {
            row = row.trim();
            if (!row.startsWith("(") || !row.endsWith(")")) {
                throw new StandardException("A row of VALUES is written (value, ...), not " + row);
            }
            List<String> vals = values(row.substring(1, row.length() - 1));
            // For stored fields a, b, c and the list (c, a), positions is [2, 0], so each row
            // needs 2 values. The row (1, 2) becomes [2, null string, 1].
            int expected = positions == null ? width : positions.length;
            if (vals.size() != expected) {
                throw new StandardException("A row of VALUES has " + vals.size() + " values, " + expected + " expected");
            }
            String[] line = new String[width];
            if (positions == null) {
                // line already has exactly width slots, so toArray fills it in place.
                line = vals.toArray(line);
            } else {
                // Columns left out of the list stay as the null string.
                java.util.Arrays.fill(line, Constants.NULL_STRING);
                for (int i = 0; i < positions.length; i++) {
                    line[positions[i]] = vals.get(i);
                }
            }
            rows.add(line);
        }
        if (rows.isEmpty()) {
            throw new StandardException("VALUES needs a row");
        }
        // MEMORY tells the loader to read the rows built here instead of a source.
        sql.getLoadParameters().setDataFormat(LoadContext.Format.MEMORY);
        sql.getLoadParameters().setData(rows);
    }

    /** The values of a row: literals unquoted, NULL as the null string. */
    static List<String> values(String row) throws StandardException {
        List<String> vals = new ArrayList<>();
        SParse src = new SParse(row);
        String v;
        // Splits on commas; the bracket arguments keep a call such as f(a, b) as one value.
        while ((v = src.next(",", "(", ")")) != null) {
            v = v.trim();
            if (v.isEmpty()) {
                throw new StandardException("Empty value in VALUES");
            }
            if (v.startsWith("'") || v.startsWith("\"")) {
                // A doubled single quote becomes a backslash escape before unescaping: 'it''s' is
                // passed on as 'it\'s'.
                vals.add(Parser.unescapeSQLString(v.replace("''", "\\'")));
            } else if ("null".equalsIgnoreCase(v)) {
                vals.add(Constants.NULL_STRING);
            } else {
                // Numbers and other unquoted values are kept as they are written.
                vals.add(v);
            }
        }
        return vals;
    }
}
