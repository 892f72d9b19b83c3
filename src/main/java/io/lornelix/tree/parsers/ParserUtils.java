package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;

import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.tree.BoolEqual;
import io.lornelix.tree.Join;
import io.lornelix.tree.Parser;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.SParse;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;

import java.util.List;

/**
 * Small text and query helpers shared by the statement parsers.
 */
public final class ParserUtils {
    private static final String QUOTES = "'\"`";
    private static final String SEP = " \r\n\t";

    private ParserUtils() {
    }

    /** The words of a statement, split on white space (quotes do not group). */
    public static String[] extractTokens(String s) {
        String t = s.trim();
        return t.isEmpty() ? new String[0] : t.split("\\s+");
    }

    private static boolean isQuoted(String s) {
        return s.length() >= 2 && QUOTES.indexOf(s.charAt(0)) >= 0 && s.charAt(s.length() - 1) == s.charAt(0);
    }

    /** The text without one pair of surrounding quotes (', " or `). */
    public static String unquote(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        return isQuoted(t) ? t.substring(1, t.length() - 1) : s;
    }

    /** The text trimmed, without every pair of surrounding quotes. */
    public static String unquoteAll(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        while (isQuoted(t)) {
            t = t.substring(1, t.length() - 1).trim();
        }
        return t;
    }

    /** The text without a quote at its start and one at its end. */
    public static String unquoteStartEnd(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        if (!t.isEmpty() && QUOTES.indexOf(t.charAt(0)) >= 0) {
            t = t.substring(1);
        }
        if (!t.isEmpty() && QUOTES.indexOf(t.charAt(t.length() - 1)) >= 0) {
            t = t.substring(0, t.length() - 1);
        }
        return t;
    }

    /** A dotted name with each part unquoted: `s`.`t` gives s.t. */
    public static String unquoteByDot(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        SParse src = new SParse(s.trim());
        String part;
        while ((part = src.next(".")) != null) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(unquote(part));
        }
        return sb.toString();
    }

    /**
     * Removes the comments that start with tag, from index from, up to the end of their line;
     * quoted text is kept.
     */
    public static String removeTag(String s, String tag, int from) {
        StringBuilder sb = new StringBuilder(s.length());
        sb.append(s, 0, Math.min(from, s.length()));
        int i = from;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (QUOTES.indexOf(c) >= 0) {
                int end = s.indexOf(c, i + 1);
                end = end < 0 ? s.length() : end + 1;
                sb.append(s, i, end);
                i = end;
            } else if (s.startsWith(tag, i)) {
                int end = s.indexOf('\n', i);
                i = end < 0 ? s.length() : end;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    /** The schema of that name, null when it does not exist. */
    public static Schema parseSchema(String name) {
        return Schemas.get(name == null ? null : unquote(name));
    }

    /** The schema name of a USE command: unquoted, without a final ';'. */
    public static String parseSchemaName(String token) {
        if (token == null) {
            return null;
        }
        String t = token.trim();
        if (t.endsWith(";")) {
            t = t.substring(0, t.length() - 1);
        }
        return unquoteAll(t);
    }

    /** A filter name not used on the table: filter1, filter2... */
    public static String generateFilterName(VTable vtable) {
        int n = 1;
        while (vtable.getFilter("filter" + n) != -1) {
            n++;
        }
        return "filter" + n;
    }

    /**
     * The filter of ALTER TABLE t ADD FILTER [name] source, where the source (WHERE ..., or joins
     * then WHERE) follows the name.
     */
    public static VTable.Filter addFilter(String filterDef, VTable vtable) throws StandardException {
        SParse src = new SParse(filterDef);
        if (!src.testNext(SEP, "filter")) {
            throw new StandardException("FILTER expected: " + filterDef);
        }
        src.setRestoreMark();
        String name = src.next(SEP);
        if (name == null) {
            throw new StandardException("The filter needs a WHERE clause");
        }
        String lname = name.toLowerCase();
        if ("where".equals(lname) || "inner".equals(lname) || "left".equals(lname) || "join".equals(lname) || "cross".equals(lname)) {
            src.restore();
            name = generateFilterName(vtable);
        } else {
            name = unquote(name).toLowerCase();
            if (vtable.getFilter(name) != -1) {
                throw new StandardException("Filter " + name + " already exists");
            }
        }
        String source = src.nextEnd();
        if (source == null || source.isEmpty()) {
            throw new StandardException("The filter " + name + " needs a WHERE clause");
        }
        return new VTable.Filter(name, source);
    }

    /**
     * Adds to equals the values compared by = to the column fieldName in the AND terms of where.
     */
    public static void findEqualRef(Tree where, String fieldName, List<Tree> equals) {
        if (where == null || fieldName == null) {
            return;
        }
        for (Tree t : Parser.getWhereAnd(where)) {
            if (t instanceof BoolEqual) {
                BoolEqual eq = (BoolEqual) t;
                if (isRef(eq.op1, fieldName) && eq.op2.isConstant()) {
                    equals.add(eq.op2);
                } else if (isRef(eq.op2, fieldName) && eq.op1.isConstant()) {
                    equals.add(eq.op1);
                }
            }
        }
    }

    private static boolean isRef(Tree t, String fieldName) {
        return t instanceof RefTree && fieldName.equalsIgnoreCase(((RefTree) t).fieldName);
    }

    /** The text without NUL characters, which end the values in the result keys. */
    public static String escapeNullChar(String s) {
        return s == null || s.indexOf('\0') < 0 ? s : s.replace("\0", "\\0");
    }

    /**
     * True when a select can run on a single node: every table it reads holds all its data on each
     * node (the table without FROM, or ALL_DATA_ON_NODE tables), and with checkSubQueries its
     * subqueries too.
     */
    public static boolean canSendSelectOnOneNode(SQL sql, boolean checkSubQueries) {
        if (sql == null || sql.error != null) {
            return false;
        }
        if (sql.vtable != null && sql.vtable.isDummy()) {
            return !checkSubQueries || subQueriesOnOneNode(sql);
        }
        if (!isOnEachNode(sql.table)) {
            return false;
        }
        if (sql.joins != null) {
            for (Join j : sql.joins) {
                if (!isOnEachNode(j.getIndex())) {
                    return false;
                }
            }
        }
        return !checkSubQueries || subQueriesOnOneNode(sql);
    }

    private static boolean subQueriesOnOneNode(SQL sql) {
        for (SQL sub : sql.getMySubQueries()) {
            if (sub != sql && !canSendSelectOnOneNode(sub, true)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isOnEachNode(Table t) {
        return t != null && t.hasFlag(Table.Flag.ALL_DATA_ON_NODE);
    }
}
