package io.lornelix.metric;

/** Creates the memory counters of the queries, all counted in one global counter. */
public final class MetricFactory {

    private static final GlobalResultSize GLOBAL = new GlobalResultSize();

    private MetricFactory() {}

    public static QueryIdentifier createRequestIdentifier(int uniqueId, int subId) {
        return new QueryIdentifier(uniqueId, subId, QueryIdentifier.Type.REQUEST);
    }

    public static QueryResultSize registerQueryResult(QueryIdentifier identifier) {
        return new QueryResultSize(identifier, GLOBAL);
    }

    public static QueryResultSize registerQueryResult(int uniqueId, int subId, QueryIdentifier.Type type) {
        return registerQueryResult(new QueryIdentifier(uniqueId, subId, type));
    }

    public static GlobalResultSize getGlobalLimitChecker() {
        return GLOBAL;
    }

    /** True once current is at least modulo past the count of the last check (previous). */
    public static boolean isFeedbackReached(int modulo, long previous, long current) {
        return current - previous >= modulo;
    }
}
