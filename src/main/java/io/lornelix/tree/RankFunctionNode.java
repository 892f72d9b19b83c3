package io.lornelix.tree;

import com.foundationdb.sql.StandardException;
import com.foundationdb.sql.parser.WindowFunctionNode;

/**
 * RANK() OVER (...) in a parsed statement. The SQL parser library knows only ROW_NUMBER() OVER,
 * so ParserHelper parses RANK() as ROW_NUMBER() and puts this node in its place.
 */
public class RankFunctionNode extends WindowFunctionNode {

    static RankFunctionNode create(WindowFunctionNode from) throws StandardException {
        return copy(new RankFunctionNode(), from, "RANK");
    }

    /** node, named name, with the window and place of from. */
    static <T extends WindowFunctionNode> T copy(T node, WindowFunctionNode from, String name) throws StandardException {
        node.setParserContext(from.getParserContext());
        node.init(null, name, from.getWindow());
        node.setBeginOffset(from.getBeginOffset());
        node.setEndOffset(from.getEndOffset());
        return node;
    }
}
