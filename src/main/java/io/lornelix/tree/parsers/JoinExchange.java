/*
 * Makes a fact table, instead of a dimension or temporary table, the main table the query reads
 * from, by swapping sides of its joins. checkOptimize checks the start and main table kinds. It
 * then wraps each eligible Join in a JoinTables that records the tables its ON clause references.
 * lookForFact searches depth-first from the main table along those references for a join on a fact
 * table. The joins on that path and the chosen join are swapped in turn by exchange, so sql.vtable
 * ends up as the fact table.
 */
package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;
import com.foundationdb.sql.parser.FromSubquery;
import com.foundationdb.sql.parser.FromTable;
import com.foundationdb.sql.parser.TableName;

import io.lornelix.AbstractTable;
import io.lornelix.VTable;
import io.lornelix.tree.Join;
import io.lornelix.tree.Parser;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.SQL;
import io.lornelix.tree.TableAlias;
import io.lornelix.tree.Tree;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JoinExchange {

    private static final Logger LOGGER = LogManager.getLogger(JoinExchange.class);

    private final Parser owner;
    private final SQL sql;
    /**
     * The first FROM item; getStartTable turns it into a VTable.
     */
    private final FromTable start;
    
    public JoinExchange(Parser owner, SQL sql, FromTable start) {
        this.owner = owner;
        this.sql = sql;
        this.start = start;
    }

    public void checkOptimize() throws StandardException {
        VTable vt = getStartTable();
        if (vt.isTemporaryTable() || vt.isDimensionTable()) {
            VTable before = sql.vtable;
            if (!before.isDimensionTable() && !before.isPhysicalTemporaryTable() && !before.isSubQueryDimension()) {
                return;
            }
            // Left outer joins that have an ON clause are filtered out here, so they are never
            // swapped.
            List<JoinTables> joins = owner.getJoins().stream().filter(j -> j.getVTable().isPresent() && (j.getJoinClause() == null || j.isInner())).
                    map(j -> new JoinTables(j)).collect(Collectors.toList());
            if (joins.stream().filter(j -> j.getJoinTable().isFactTable()).count() == 0) {
                return;
            }
            // ON clauses are parsed only after the fact-table check, so queries with no fact join
            // skip the parsing.
            joins.forEach(j -> j.retrieveTables(owner));
            for (JoinTables j : joins) {
                // Any single join whose ON clause references more than two tables stops the whole
                // exchange.
                if (j.getTableCount() > 2) {
                    LOGGER.info("Join ambiguities to solve, join exchange will not occur");
                    return;
                }
            }
            // lookForFact pushes onto the head of q, so removeLast yields the path starting next
            // to the original main table. Example: main D1, joins D1-D2 and D2-F: q holds D1-D2,
            // which is swapped first so D2 becomes main, then the F join is swapped so F becomes
            // main.
            Deque<JoinTables> q = new ArrayDeque<>();
            JoinTables selected = lookForFact(before, joins, q);
            if (selected == null) {
                return;
            }
            LOGGER.info("Selected join to exchange : " + selected.toString());
            while (!q.isEmpty()) {
                JoinTables j = q.removeLast();
                LOGGER.info("Exchanging join : " + j.toString());
                before = exchange(j, before);
            }
            sql.vtable = exchange(selected, before);
            // A registered sub join query for the new main table that is not a dimension is
            // removed and re-optimized under that table's name; a null result keeps the exchanged
            // table.
            Optional<SQL> st = owner.getSubJoinQuery(sql.getVTable());
            if (!st.isPresent() || st.get().getVTable().isDimensionTable()) {
                return;
            }
            SQL t = owner.removeSubJoinQuery(sql.getVTable());
            if (t != null) {
                VTable vStart = owner.optimizeSubQuery(t, sql.getVTable().getName(), false);
                if (vStart != null) {
                    sql.vtable = vStart;
                }
            }
        }
    }

    /**
     * The join keeps its ON clause but now reads before, with its alias if one is registered, and
     * its old table is returned as the caller's new main table.
     */
    private VTable exchange(JoinTables selected, VTable before) {
        Join j = selected.getJoin();
        VTable exchange = selected.getJoinTable();
        Optional<TableAlias> alias = owner.getTableAlias(before);
        j.switchTable(before, alias.orElse(null));
        return exchange;
    }

    /**
     * A join with no clause counts as joining on any table. A fact join is taken at once unless
     * both before and the fact table are subqueries. Otherwise each dependent join not already in
     * q is pushed, searched from its table, and popped when it leads nowhere. So on success q
     * holds exactly the path, and on failure it is as it was.
     */
    private JoinTables lookForFact(VTable before, List<JoinTables> joins, Deque<JoinTables> q) {
        boolean isSubquery = before.isSubQuery();
        List<JoinTables> deps = joins.stream().filter(j -> j.isJoinOn(before)).collect(Collectors.toList());
        JoinTables selected = deps.stream().filter(j -> j.getJoinTable().isFactTable() && (!isSubquery || !j.getJoinTable().isSubQuery())).findFirst().orElse(null);
        if (selected != null) {
            return selected;
        }
        for (JoinTables d : deps) {
            if (q.contains(d)) {
                continue;
            }
            VTable v = d.getJoinTable();
            q.push(d);
            JoinTables found = lookForFact(v, joins, q);
            if (found != null) {
                return found;
            }
            q.pop();
        }
        return null;
    }

    /**
     * A FromSubquery start already carries its parsed VTable as user data, set in
     * JoinPlanBuilder.createJoins; an item with no original table name yields null.
     */
    private VTable getStartTable() throws StandardException {
        if (start instanceof FromSubquery) // we rewrite subquery
        {
            return (VTable) start.getUserData();
        }

        TableName origTableName = start.getOrigTableName();
        return origTableName != null ? owner.getVTable(origTableName.getSchemaName(), origTableName.getTableName()) : null;
    }

    /**
     * Pairs a Join with the tables its ON clause references; the set stays empty until
     * retrieveTables runs, and for joins with no clause.
     */
    private static class JoinTables {
        private final Join join;
        private final Set<VTable> tables = new HashSet<>();

        public JoinTables(Join join) {
            this.join = join;
        }

        /**
         * Adds the VTable of every column reference in the parsed clause; repeated references to
         * the same table object count once, so A.x = B.y AND A.z = B.w gives two tables.
         */
        public void retrieveTables(Parser p) {
            if (join.getJoinClause() == null) {
                return;
            }
            try {
                Tree t = p.parseExpression(join.getJoinClause(), Parser.ParseContext.ON_CLAUSE);
                List<RefTree> refs = new ArrayList<>();
                t.getReferences(refs, refs);

                refs.stream().map(RefTree::getVTable).forEach(vt -> {
                    tables.add(vt);
                });
            } catch (StandardException e) {

            }
        }

        @Override
        public String toString() {
            return String.join(",", tables.stream().map(AbstractTable::getName).collect(Collectors.toList()));
        }

        public Join getJoin() {
            return this.join;
        }

        public int getTableCount() {
            return tables.size();
        }

        public VTable getJoinTable() {
            return this.join.getVTable().get();
        }

        public boolean isJoinOn(VTable v) {
            return join.getJoinClause() == null ? true : tables.contains(v);
        }
    }
}
