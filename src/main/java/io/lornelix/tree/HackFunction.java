package io.lornelix.tree;

/**
 * Removes the ODBC escape {fn ...} that BI tools put around function calls, keeping the call.
 */
public final class HackFunction {

    private HackFunction() {
    }

    public static String stripFn(String s) {
        if (s == null || s.indexOf('{') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        // depth of each open brace: true for an {fn escape, whose closing brace is dropped
        java.util.Deque<Boolean> braces = new java.util.ArrayDeque<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '\'' || c == '"' || c == '`') {
                int end = s.indexOf(c, i + 1);
                end = end < 0 ? s.length() : end + 1;
                sb.append(s, i, end);
                i = end;
            } else if (c == '{') {
                boolean fn = s.regionMatches(true, i + 1, "fn", 0, 2) && i + 3 < s.length() && Character.isWhitespace(s.charAt(i + 3));
                braces.push(fn);
                if (fn) {
                    i += 4;
                } else {
                    sb.append(c);
                    i++;
                }
            } else if (c == '}' && !braces.isEmpty()) {
                if (!braces.pop()) {
                    sb.append(c);
                }
                i++;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }
}
