package io.lornelix.util;

/** Field names written with backquotes: `name`, `table`.`name`, and `` for a backquote inside. */
public final class FieldEscaper {

    private static final char QUOTE = '`';

    private FieldEscaper() {}

    public static String unQuoteFieldName(String name) {
        return unQuoteFieldName(name, false);
    }

    /**
     * Removes the backquotes around each dotted part of the name and turns each doubled backquote
     * inside them into one; with trim, blanks around the name go first. A dot inside backquotes
     * stays part of the name.
     */
    public static String unQuoteFieldName(String name, boolean trim) {
        if (name == null) {
            return null;
        }
        String s = trim ? name.trim() : name;
        if (s.indexOf(QUOTE) < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == QUOTE) {
                if (quoted && i + 1 < s.length() && s.charAt(i + 1) == QUOTE) {
                    sb.append(QUOTE);
                    i++;
                } else {
                    quoted = !quoted;
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
