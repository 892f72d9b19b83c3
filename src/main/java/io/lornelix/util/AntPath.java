/*
 * Matches a path against an Ant-style pattern by splitting both into directory names and walking
 * them together. A plain pattern name must match exactly one path name using wildcard rules, while
 * "**" tries every count of names, starting from zero. Case sensitivity is on by default and
 * applies to every later match on the instance.
 */
package io.lornelix.util;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;

/**
 * Ant-style path matching: "?" is one character, "*" any characters within a directory name and
 * "**" any number of directories, for example "2024/**&#47;data*" matches "2024/01/02/data_1".
 */
public class AntPath {

    private boolean caseSensitive = true;

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public boolean match(String pattern, String path) {
        return match(split(pattern), 0, split(path), 0);
    }

    /**
     * Backslashes become slashes, and outer slashes are dropped. Runs of slashes count as one, so
     * "/a//b/" gives [a, b], and an empty or all-slash string gives no names at all.
     */
    private static String[] split(String s) {
        String t = s.replace('\\', '/');
        while (t.startsWith("/")) {
            t = t.substring(1);
        }
        while (t.endsWith("/")) {
            t = t.substring(0, t.length() - 1);
        }
        return t.isEmpty() ? new String[0] : t.split("/+");
    }

    private boolean match(String[] pattern, int p, String[] path, int s) {
        if (p == pattern.length) {
            return s == path.length;
        }
        if ("**".equals(pattern[p])) {
            for (int k = s; k <= path.length; k++) {
                if (match(pattern, p + 1, path, k)) {
                    return true;
                }
            }
            return false;
        }
        return s < path.length
                && FilenameUtils.wildcardMatch(path[s], pattern[p], caseSensitive ? IOCase.SENSITIVE : IOCase.INSENSITIVE)
                && match(pattern, p + 1, path, s + 1);
    }
}
