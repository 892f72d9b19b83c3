package io.lornelix.metric;

import java.util.Objects;

/** Identifies one memory counter of a query: the query, its sub-request and what is counted. */
public class QueryIdentifier {

    /** What a counter measures. */
    public enum Type {
        /** Results merged by a request on the master. */
        REQUEST,
        /** Result rows kept for the client. */
        RESULT_OUPUT,
        /** Results computed by a query on a node. */
        QUERY,
        /** Temporary data of a query on a node. */
        TEMPORARY
    }

    private final int uniqueId;
    private final int subId;
    private final Type type;

    public QueryIdentifier(int uniqueId, int subId, Type type) {
        this.uniqueId = uniqueId;
        this.subId = subId;
        this.type = type;
    }

    public int getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof QueryIdentifier)) {
            return false;
        }
        QueryIdentifier q = (QueryIdentifier) o;
        return uniqueId == q.uniqueId && subId == q.subId && type == q.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uniqueId, subId, type);
    }

    @Override
    public String toString() {
        return "[" + uniqueId + "," + subId + "," + type + "]";
    }
}
