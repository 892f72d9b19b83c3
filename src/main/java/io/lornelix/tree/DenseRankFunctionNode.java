package io.lornelix.tree;

import com.foundationdb.sql.StandardException;
import com.foundationdb.sql.parser.WindowFunctionNode;

/**
 * DENSE_RANK() OVER (...) in a parsed statement, put in place of the ROW_NUMBER() that
 * ParserHelper parses it as.
 */
public class DenseRankFunctionNode extends WindowFunctionNode {

    static DenseRankFunctionNode create(WindowFunctionNode from) throws StandardException {
        return RankFunctionNode.copy(new DenseRankFunctionNode(), from, "DENSE_RANK");
    }
}
