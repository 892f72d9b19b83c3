package io.lornelix.tree;

import java.util.List;

/**
 * Parser that checks no privilege, for statements the server runs itself (the SELECT of a view).
 */
public class ParserNoPrivileges extends Parser {

    public ParserNoPrivileges(String s, List<String> indexToUse, boolean isMaster) {
        super(s, indexToUse, isMaster, "", true, null);
    }
}
