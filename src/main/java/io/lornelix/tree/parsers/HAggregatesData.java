package io.lornelix.tree.parsers;

import io.lornelix.tree.AggregateOp;

import java.util.ArrayList;
import java.util.List;

/**
 * The aggregates of a query that have the same source: they share one result. The source is the
 * key of the aggregate in an index (Table.haggs), the quoted source its SQL text.
 */
public class HAggregatesData {
    private final String source;
    private final String quotedSource;
    private final List<AggregateOp> ops = new ArrayList<>();

    public HAggregatesData(String source, String quotedSource, String sumIfSource) {
        this.source = source;
        this.quotedSource = quotedSource;
    }

    public void add(AggregateOp op) {
        if (ops.stream().noneMatch(o -> o == op)) {
            ops.add(op);
        }
    }

    public List<AggregateOp> getOps() {
        return ops;
    }

    public String getSource() {
        return source;
    }

    public String getQuotedSource() {
        return quotedSource;
    }
}
