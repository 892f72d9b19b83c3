/*
 * Caches select result rows keyed by statement, user and current schema name, each entry weighted
 * by the request's estimated result weight. putResult records the full names of the tables the
 * statement and its sub-queries read, so invalidateRelatedTo drops only entries touching a changed
 * table. Changing the maximum builds a new cache, losing every entry, and a maximum of 0 turns
 * lookups and stores off.
 */
package io.lornelix.server.cache;

import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.server.Request;
import io.lornelix.tree.SQL;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Select result cache on a Guava cache bounded by the estimated weight of the rows. A result is
 * found again by the same statement of the same user on the same current schema.
 */
public class GuavaSelectResultCache implements SelectResultCache {

    private static final long MB = 1024L * 1024L;

    private volatile long maximumWeight;
    /**
     * Volatile because setMaximum swaps in a new cache while other threads may still be reading
     * the old one.
     */
    private volatile Cache<Key, Entry> cache;

    public GuavaSelectResultCache(long maximumWeightInMb) {
        setMaximum(maximumWeightInMb);
    }

    private synchronized void setMaximum(long maximumWeightInMb) {
        // Megabytes to bytes, with a negative value taken as 0: 2 gives 2097152, and 0 deactivates
        // the cache.
        maximumWeight = Math.max(0L, maximumWeightInMb) * MB;
        // Guava weights are ints, so the weight is capped: an entry weighing more than
        // Integer.MAX_VALUE counts as 2147483647.
        cache = CacheBuilder.newBuilder()
                .maximumWeight(maximumWeight)
                .weigher((Key key, Entry entry) -> (int) Math.min(Integer.MAX_VALUE, entry.weight))
                .build();
    }

    @Override
    public boolean isActivated() {
        return maximumWeight > 0;
    }

    @Override
    public boolean canFit(Request request) {
        return request.isCachable() && request.getResultTotalWeight() <= maximumWeight;
    }

    @Override
    public Optional<List<Object[]>> getCacheResult(Request request) {
        if (!isActivated()) {
            return Optional.empty();
        }
        Entry entry = cache.getIfPresent(Key.of(request));
        // A new list on each hit, so a caller that changes the returned list does not alter the
        // cached one.
        return entry == null ? Optional.empty() : Optional.of(new ArrayList<>(entry.rows));
    }

    @Override
    public void putResult(Request request, List<Object[]> rows) {
        if (isActivated()) {
            // canFit is not consulted here; the eviction weight is the request's estimate, not
            // computed from the rows.
            cache.put(Key.of(request), new Entry(rows, request.getResultTotalWeight(), tablesOf(request.getSql())));
        }
    }

    @Override
    public void setMaximumWeightInMb(int maximumWeightInMb) {
        setMaximum(maximumWeightInMb);
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }

    @Override
    public void invalidateRelatedTo(String tableFullName) {
        List<Key> related = new ArrayList<>();
        cache.asMap().forEach((key, entry) -> {
            // An entry with no recorded tables is dropped for any table name; keys are gathered
            // first and invalidated after the scan.
            if (entry.tables.isEmpty() || entry.tables.contains(tableFullName)) {
                related.add(key);
            }
        });
        cache.invalidateAll(related);
    }

    private static Set<String> tablesOf(SQL sql) {
        Set<String> tables = new HashSet<>();
        collectTables(sql, tables);
        return tables;
    }

    private static void collectTables(SQL sql, Set<String> tables) {
        if (sql == null) {
            return;
        }
        VTable vtable = sql.getVTable();
        if (vtable != null) {
            tables.add(vtable.getFullName());
        }
        for (SQL sub : sql.getRootSubQueries()) {
            // Skips the statement itself should it appear among its own root sub-queries, which
            // would otherwise recurse without end.
            if (sub != sql) {
                collectTables(sub, tables);
            }
        }
    }

    private static final class Entry {
        private final List<Object[]> rows;
        private final long weight;
        private final Set<String> tables;

        private Entry(List<Object[]> rows, long weight, Set<String> tables) {
            // Copied and wrapped read-only, so later changes to the caller's list do not change
            // the entry.
            this.rows = Collections.unmodifiableList(new ArrayList<>(rows));
            this.weight = weight;
            this.tables = tables;
        }
    }

    private static final class Key {
        private final String statement;
        private final String user;
        private final String schema;

        private Key(String statement, String user, String schema) {
            this.statement = statement;
            this.user = user;
            this.schema = schema;
        }

        static Key of(Request request) {
            SQL sql = request.getSql();
            Schema schema = Schemas.getCurrentSchemaForSession(sql.getHiveSessionId());
            // A null current schema keys as the empty name, so such requests still match one
            // another.
            return new Key(request.getStatement(), sql.getUser(), schema == null ? "" : schema.getName());
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Key)) {
                return false;
            }
            Key other = (Key) o;
            // user may be null and is compared through Objects.equals, while statement and schema
            // are compared directly.
            return statement.equals(other.statement) && Objects.equals(user, other.user) && schema.equals(other.schema);
        }

        @Override
        public int hashCode() {
            return Objects.hash(statement, user, schema);
        }
    }
}
