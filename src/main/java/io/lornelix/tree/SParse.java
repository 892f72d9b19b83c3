package io.lornelix.tree;

import com.foundationdb.sql.StandardException;

/**
 * Reads a statement token by token. A token ends at one of the separator characters given to the
 * call, which is consumed; text in quotes (', ", `) is never split, and with open and close
 * characters a separator inside brackets does not end the token.
 */
public class SParse {
    private final String s;
    private int pos;
    private int mark;

    public SParse(String s) {
        this(s, 0);
    }

    public SParse(String s, int pos) {
        this.s = s == null ? "" : s;
        this.pos = Math.min(pos, this.s.length());
    }

    public String getString() {
        return s;
    }

    public int getCurrentPosition() {
        return pos;
    }

    public void setRestoreMark() {
        mark = pos;
    }

    /** Goes back to the position of setRestoreMark. */
    public void restore() {
        pos = mark;
    }

    /** Position of c in the string from the current position, -1 when there is none. */
    public int indexOf(char c) {
        return s.indexOf(c, pos);
    }

    /**
     * Skips white space and consumes c.
     */
    public void eat(char c) throws StandardException {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
            pos++;
        }
        if (pos >= s.length() || s.charAt(pos) != c) {
            throw new StandardException("'" + c + "' expected at position " + pos + " of " + s);
        }
        pos++;
    }

    /**
     * The next token, separators before it skipped; null at the end.
     */
    public String next(String seps) {
        return next(seps, "", "");
    }

    /**
     * The next token; a separator between an open and a close character does not end it.
     */
    public String next(String seps, String open, String close) {
        while (pos < s.length() && seps.indexOf(s.charAt(pos)) >= 0) {
            pos++;
        }
        if (pos >= s.length()) {
            return null;
        }
        return read(seps, open, close);
    }

    /** The text up to the first separator, separators before it not skipped; null at the end. */
    public String first(String seps) {
        if (pos >= s.length()) {
            return null;
        }
        return read(seps, "", "");
    }

    private String read(String seps, String open, String close) {
        int start = pos;
        int depth = 0;
        while (pos < s.length()) {
            char c = s.charAt(pos);
            if (c == '\'' || c == '"' || c == '`') {
                int end = s.indexOf(c, pos + 1);
                // a doubled quote stays in the quoted text
                while (end >= 0 && end + 1 < s.length() && s.charAt(end + 1) == c) {
                    end = s.indexOf(c, end + 2);
                }
                pos = end < 0 ? s.length() : end + 1;
                continue;
            }
            if (depth == 0 && seps.indexOf(c) >= 0) {
                String token = s.substring(start, pos);
                pos++;
                return token;
            }
            if (open.indexOf(c) >= 0) {
                depth++;
            } else if (close.indexOf(c) >= 0 && depth > 0) {
                depth--;
            }
            pos++;
        }
        return s.substring(start);
    }

    public String nextTrim(String seps) {
        String t = next(seps);
        return t == null ? null : t.trim();
    }

    public String nextTrim(String seps, String open, String close) {
        String t = next(seps, open, close);
        return t == null ? null : t.trim();
    }

    /** The rest of the statement, trimmed; empty at the end (ParseIndex appends it to a join). */
    public String nextEnd() {
        if (pos >= s.length()) {
            return "";
        }
        String t = s.substring(pos).trim();
        pos = s.length();
        return t;
    }

    /**
     * True, and the token consumed, when the next token is word (any case); else nothing is
     * consumed.
     */
    public boolean testNext(String seps, String word) {
        int p = pos;
        String t = next(seps);
        if (t != null && t.equalsIgnoreCase(word)) {
            return true;
        }
        pos = p;
        return false;
    }
}
