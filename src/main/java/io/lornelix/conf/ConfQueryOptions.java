/*
 * Two query options: the number of concurrent queries, default 32, and the share of a hybrid
 * table's partitions queried in memory, default 0.5.
 */
package io.lornelix.conf;

public class ConfQueryOptions {

    @Documentation(category = "Query", type = Integer.class)
    public static final ConfOption QUERIES = new ConfOption("queries", 32, "Number of queries run at the same time.");
    @Documentation(category = "Query", type = double.class)
    public static final ConfOption HYBRID_RATIO = new ConfOption("query.hybrid.ratio", 0.5d, "Ratio of the partitions of a hybrid table queried in memory.", true);
}
