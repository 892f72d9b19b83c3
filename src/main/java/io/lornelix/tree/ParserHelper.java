package io.lornelix.tree;

import com.foundationdb.sql.StandardException;
import com.foundationdb.sql.parser.CursorNode;
import com.foundationdb.sql.parser.RowNumberFunctionNode;
import com.foundationdb.sql.parser.SQLParser;
import com.foundationdb.sql.parser.SelectNode;
import com.foundationdb.sql.parser.StatementNode;
import com.foundationdb.sql.parser.StaticMethodCallNode;
import com.foundationdb.sql.parser.Visitable;
import com.foundationdb.sql.parser.Visitor;
import com.foundationdb.sql.parser.WindowDefinitionNode;
import com.foundationdb.sql.parser.WindowFunctionNode;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses statements with the SQL parser library, and the commands it does not know (SET). The
 * library knows OVER only after ROW_NUMBER() and the aggregates; a statement that fails on another
 * OVER is parsed again rewritten: RANK() and DENSE_RANK() become ROW_NUMBER() (the node is then
 * replaced by a RankFunctionNode or DenseRankFunctionNode), and the OVER clause of any other
 * function is taken out and kept for getWindow.
 */
public final class ParserHelper {
    private static final Pattern SET = Pattern.compile("^set(\\s.*)?$", Pattern.DOTALL);
    private static final Pattern OVER = Pattern.compile("\\bover\\s*\\(", Pattern.CASE_INSENSITIVE);
    private static final ThreadLocal<SQLParser> PARSER = ThreadLocal.withInitial(SQLParser::new);
    /** Windows taken out of the statement, by the function node they belong to. */
    private static final Map<StaticMethodCallNode, WindowDefinitionNode> WINDOWS = Collections.synchronizedMap(new WeakHashMap<>());

    private ParserHelper() {
    }

    /** True for a SET command (lower case). */
    public static boolean isSetCommand(String lows) {
        return SET.matcher(lows.trim()).matches();
    }

    /**
     * SET key=value: the key and the value, trimmed and unquoted; null without '='.
     */
    public static Map.Entry<String, String> parseSetCommand(String statement) throws StandardException {
        String s = statement.trim().substring(3).trim();
        int eq = s.indexOf('=');
        if (eq <= 0) {
            return null;
        }
        String key = s.substring(0, eq).trim();
        String value = Parser.removeSurroundingSimpleQuotes(s.substring(eq + 1).trim());
        if (key.isEmpty()) {
            throw new StandardException("SET needs a key: SET key=value");
        }
        return new AbstractMap.SimpleImmutableEntry<>(key, value);
    }

    public static StatementNode parseStatementNode(String sql) throws StandardException {
        SQLParser parser = PARSER.get();
        try {
            return parser.parseStatement(sql);
        } catch (StandardException e) {
            if (!OVER.matcher(sql).find()) {
                throw e;
            }
            Rewrite rewrite = new Rewrite(sql);
            if (rewrite.marks.isEmpty()) {
                throw e;
            }
            StatementNode node = parser.parseStatement(rewrite.out.toString());
            node.accept(new WindowVisitor(rewrite));
            return node;
        }
    }

    /** The OVER clause of a function call, null when it has none. */
    public static WindowDefinitionNode getWindow(StaticMethodCallNode method) {
        return WINDOWS.get(method);
    }

    private static final class Mark {
        final String name;
        final String window;

        Mark(String name, String window) {
            this.name = name;
            this.window = window;
        }
    }

    /**
     * The statement with the OVER clauses rewritten. The parser gives no position for function
     * nodes, so a rewritten call is known by its name and its rank among the calls of that name,
     * in the order of the text, which is the order the visitor meets them.
     */
    private static final class Rewrite {
        final StringBuilder out = new StringBuilder();
        final Map<String, Mark> marks = new HashMap<>();
        private final Map<Integer, Mark> byOffset = new HashMap<>();
        private final String s;

        Rewrite(String s) {
            this.s = s;
            int i = 0;
            while (i < s.length()) {
                char c = s.charAt(i);
                if (c == '\'' || c == '"' || c == '`') {
                    int end = skipQuote(s, i);
                    out.append(s, i, end);
                    i = end;
                } else if (Character.isLetter(c) || c == '_') {
                    i = word(i);
                } else {
                    out.append(c);
                    i++;
                }
            }
            numberCalls();
        }

        /** Gives each mark its key: name#rank among the calls of that name in the output. */
        private void numberCalls() {
            String o = out.toString();
            Map<String, Integer> counts = new HashMap<>();
            int i = 0;
            while (i < o.length()) {
                char c = o.charAt(i);
                if (c == '\'' || c == '"' || c == '`') {
                    i = skipQuote(o, i);
                } else if (Character.isLetter(c) || c == '_') {
                    int start = i;
                    while (i < o.length() && (Character.isLetterOrDigit(o.charAt(i)) || o.charAt(i) == '_')) {
                        i++;
                    }
                    int open = skipSpaces(o, i);
                    if (open < o.length() && o.charAt(open) == '(') {
                        String name = o.substring(start, i).toLowerCase();
                        int n = counts.merge(name, 1, Integer::sum) - 1;
                        Mark mark = byOffset.get(start);
                        if (mark != null) {
                            marks.put(name + "#" + n, mark);
                        }
                    }
                } else {
                    i++;
                }
            }
        }

        private static int skipQuote(String s, int i) {
            int end = s.indexOf(s.charAt(i), i + 1);
            return end < 0 ? s.length() : end + 1;
        }

        /** Index after the bracket that closes the one at i, -1 when it is not closed. */
        private int close(int i) {
            int depth = 0;
            while (i < s.length()) {
                char c = s.charAt(i);
                if (c == '\'' || c == '"' || c == '`') {
                    i = skipQuote(s, i);
                    continue;
                }
                if (c == '(') {
                    depth++;
                } else if (c == ')' && --depth == 0) {
                    return i + 1;
                }
                i++;
            }
            return -1;
        }

        private static int skipSpaces(String s, int i) {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            return i;
        }

        private int word(int start) {
            int i = start;
            while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_')) {
                i++;
            }
            String name = s.substring(start, i).toLowerCase();
            int open = skipSpaces(s, i);
            int argsEnd = open < s.length() && s.charAt(open) == '(' && !isNative(name) ? close(open) : -1;
            if (argsEnd > 0) {
                Matcher m = OVER.matcher(s);
                int over = skipSpaces(s, argsEnd);
                if (m.find(over) && m.start() == over) {
                    int windowStart = m.end() - 1;
                    int windowEnd = close(windowStart);
                    if (windowEnd > 0) {
                        String window = s.substring(windowStart, windowEnd);
                        boolean rank = ("rank".equals(name) || "dense_rank".equals(name)) && s.substring(open + 1, argsEnd - 1).trim().isEmpty();
                        byOffset.put(out.length(), new Mark(name, window));
                        if (rank) {
                            out.append("row_number() over ").append(window);
                        } else {
                            out.append(s, start, argsEnd);
                        }
                        return windowEnd;
                    }
                }
            }
            out.append(s, start, i);
            return i;
        }

        private static boolean isNative(String name) {
            switch (name) {
                case "row_number":
                case "sum":
                case "count":
                case "min":
                case "max":
                case "avg":
                case "over":
                    return true;
                default:
                    return false;
            }
        }
    }

    /** Puts the rank nodes in place and records the windows of the other functions. */
    private static final class WindowVisitor implements Visitor {
        private final Rewrite rewrite;
        private final Map<String, Integer> counts = new HashMap<>();

        WindowVisitor(Rewrite rewrite) {
            this.rewrite = rewrite;
        }

        private Mark next(String name) {
            int n = counts.merge(name, 1, Integer::sum) - 1;
            return rewrite.marks.get(name + "#" + n);
        }

        @Override
        public Visitable visit(Visitable node) throws StandardException {
            if (node instanceof RowNumberFunctionNode) {
                Mark mark = next("row_number");
                if (mark != null) {
                    WindowFunctionNode from = (WindowFunctionNode) node;
                    return "rank".equals(mark.name) ? RankFunctionNode.create(from) : DenseRankFunctionNode.create(from);
                }
            } else if (node instanceof StaticMethodCallNode) {
                StaticMethodCallNode method = (StaticMethodCallNode) node;
                Mark mark = next(method.getMethodName().toLowerCase());
                if (mark != null) {
                    WINDOWS.put(method, parseWindow(mark.window));
                }
            }
            return node;
        }

        @Override
        public boolean visitChildrenFirst(Visitable node) {
            return false;
        }

        @Override
        public boolean stopTraversal() {
            return false;
        }

        @Override
        public boolean skipChildren(Visitable node) {
            return false;
        }
    }

    private static WindowDefinitionNode parseWindow(String window) throws StandardException {
        CursorNode node = (CursorNode) PARSER.get().parseStatement("SELECT ROW_NUMBER() OVER " + window + " FROM t");
        SelectNode select = (SelectNode) node.getResultSetNode();
        WindowFunctionNode f = (WindowFunctionNode) select.getResultColumns().getResultColumn(1).getExpression();
        return (WindowDefinitionNode) f.getWindow();
    }
}
