/*
 * Computes, for one source line at a time, which rows of each joined table match it, and then
 * steps through every combination of those matches. joinTables evaluates the joins in an order
 * fixed once by JoinOrdering. For each join slot it stores a JoinRow of (index core, row) int
 * pairs and checks them against a memory cap, then hands the result to the JoinCursor. setJoinLine
 * positions each join slot of the Line on the cursor's current combination and advances the
 * cursor. setUp must run before joining so each slot exists and right-side caches are filled;
 * close releases those caches.
 */
package io.lornelix.joins;

import io.lornelix.Index;
import io.lornelix.Table;
import io.lornelix.conf.ConfLimitOptions;
import io.lornelix.i18n.I18n;
import io.lornelix.tree.Join;
import io.lornelix.tree.Line;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JoinComputer implements Closeable {
    private static final Logger LOGGER = LogManager.getLogger(JoinComputer.class);

    private final Join[] joins;
    private final JoinCursor cursor;
    /**
     * Evaluation order, computed on the first join call and reused for every later line.
     */
    private List<JoinOrdering.TableJoin> order;
    /**
     * Set once ordering fails; from then on join returns null for every line without retrying.
     */
    private boolean inError = false;

    /**
     * Maps a join slot to the slots whose left side referred to it. joinTable fills it and
     * getDependencies reads it; entries persist across lines.
     */
    private final Map<Integer, Set<Integer>> dependencies = new HashMap<>();

    /**
     * Cap in buffer-size units, applied both to one row and to the sum of a line's join rows.
     */
    private final long maxSize;

    public JoinComputer(Join[] joins) {
        this.joins = joins;
        this.cursor = new JoinCursor();
        // Join identifiers must exist before the cursor reads dependencies and before joinTable
        // reads getJoinIdentifier.
        for (Join j : joins) {
            if (j.getLeft() != null) {
                j.getLeft().computeJoinIdentifier();
            }
        }
        cursor.setDependencies(joins);
        // A quarter of the configured join memory limit, rounded down; a limit of 1000 gives 250.
        maxSize = (long) Math.floor((double) ConfLimitOptions.JOIN_MAX_MEM.getInt() / 4.0);
    }

    public long getMemorySize() {
        return this.cursor.getMemorySize();
    }

    /**
     * Throws when the buffer sizes of all non-null slots together exceed maxSize; each slot is
     * also checked alone, so a single oversized slot fails first.
     */
    private void checkSize(Table.JoinRow[] jrows) {
        long size = 0;
        for (Table.JoinRow jr : jrows) {
            size += checkSize(jr);
        }
        if (size > maxSize) {
            throw new RuntimeException(String.format(I18n.getCaption("join.limit.maxsize"), size, maxSize));
        }
    }

    private int checkSize(Table.JoinRow jr) {
        // Null slots count as zero.
        if (jr == null) {
            return 0;
        }
        int size = jr.getBufferSize();
        if (size > maxSize) {
            throw new RuntimeException(String.format(I18n.getCaption("join.limit.maxsize"), size, maxSize));
        }
        return size;
    }

    /**
     * Create join index
     *
     * @param line
     */
    public void setUp(Line line) throws IOException {
        // With no joins the line gets no join slots at all.
        if (joins == null) {
            return;
        }
        line.joins = new Line.JoinIndex[joins.length];

        for (int n = 0; n < joins.length; n++) {
            final Join join = joins[n];
            line.joins[n] = new Line.JoinIndex(join);
            // Cross joins have no key and need no cache, because crossJoin reads the index cores
            // directly.
            if (!join.isCross()) {
                join.getIndex().fillJoinCache(join.getRight(), join.getType(), line);
            }
        }
    }

    @Override
    public void close() throws IOException {
        for (Join join : joins) {
            join.getIndex().getJoinCache().release();
        }
    }

    /**
     * Points join slot n at row idx of index core of table t. A core of -1 marks an empty pair:
     * pkey becomes -1 but the slot's previously set index is left as it was.
     */
    private void setUpLine(Line line, int n, Table t, int core, int idx) {
        final Line.JoinIndex jline = line.joins[n];
        Index jindex = null;
        jline.pkey = -1;
        if (core != -1) {
            jindex = t.indexes[core];
            jline.pkey = jindex.getIndexKeyPosition(idx);
            jline.setIndex(jindex);
        }
    }

    /**
     * Pairs every row of every index core of the right table with the current line; two cores of 3
     * rows give (0,0),(0,1),(0,2),(1,0),(1,1),(1,2). The initial capacity assumes every core is as
     * large as the first. Returns false when the table has no rows, which makes the whole line
     * fail.
     */
    private boolean crossJoin(JoinOrdering.TableJoin tj, Line line, Table.JoinRow[] jrows) {
        Index[] indexes = tj.getJoin().getIndex().indexes;
        Table.JoinRow jrow = new Table.JoinRow();
        jrow.init(indexes.length * indexes[0].size_vrows);
        for (int icore = 0; icore < indexes.length; icore++) {
            Index index = indexes[icore];
            for (int irow = 0; irow < index.size_vrows; irow++) {
                jrow.add(icore);
                jrow.add(irow);
            }
            // Checked after each core so an oversized result fails before all cores are added.
            checkSize(jrow);
        }
        if (jrow.size == 0) {
            return false;
        }
        jrows[tj.getIndex()] = jrow;

        checkSize(jrows);

        // Positions the slot on the first pair so later joins evaluated against it see a valid
        // row.
        setUpLine(line, tj.getIndex(), tj.getJoin().getIndex(), jrow.get[0], jrow.get[1]);

        return true;
    }

    /**
     * Appends the pair at position i of slot joinId once per pair in a cached result of size ints,
     * so the slot stays parallel to the rows added to the new join; a match of 3 cached pairs
     * (size 6) repeats that pair 3 times. Null or empty slots get no entries.
     */
    private void syncDependentValues(int size, int i, Table.JoinRow[] jrows, Table.JoinRow[] jrowDep, int joinId) {
        if (jrows[joinId] == null || (jrows[joinId].size == 0)) {
            return;
        }
        for (int j = 0; j < size; j += 2) {
            jrowDep[joinId].add(jrows[joinId].get[i]);
            jrowDep[joinId].add(jrows[joinId].get[i + 1]);
        }
    }

    /**
     * Returns joinId, the slots recorded as depending on it, and the slots it was recorded as
     * depending on. Only one level is followed, not dependents of dependents.
     */
    private int[] getDependencies(int joinId) {
        Set<Integer> deps = dependencies.get(joinId);
        Set<Integer> set;
        if (deps != null) {
            set = new HashSet<>(deps);
        } else {
            set = new HashSet<>();
        }
        for (Map.Entry<Integer, Set<Integer>> entry : dependencies.entrySet()) {
            if (entry.getValue().contains(joinId)) {
                set.add(entry.getKey());
            }
        }
        set.add(joinId);
        return toIntArray(set);
    }

    private static int[] toIntArray(Collection<Integer> integers) {
        int[] result = new int[integers.size()];
        int index = 0;
        for (Integer integer : integers) {
            int i = integer.intValue();
            result[index++] = i;
        }
        return result;
    }

    private Table.JoinRow getResultFromJoinCache(Join join, Object key) {
        Table.JoinRow jrow = join.getIndex().getJoinCache().get(join.getRightSource()).get(key);
        // A missing key yields EMPTY_ROW only for joins that are neither right, cross nor inner,
        // so those keep the line with an empty match; the others get null.
        if (jrow == null && (!join.isRight() && !join.isCross() && !join.isInner())) {
            return Table.JoinRow.EMPTY_ROW;
        }
        return jrow;
    }

    /**
     * Fills jrows at tj's slot with the matches for the current line. Returns false when an inner
     * join finds none, which discards the line.
     */
    private boolean joinTable(JoinOrdering.TableJoin tj, Line line, Table.JoinRow[] jrows) {
        Table.JoinRow jrow;
        final Join join = tj.getJoin();

        if (join.isCross()) {
            return crossJoin(tj, line, jrows);
        }

        // A non-negative identifier means the left key reads from another join's slot, so the key
        // must be evaluated once per row already matched there.
        int joinId = join.getLeft().getJoinIdentifier();
        if (joinId >= 0) {
            final Table.JoinRow dep = jrows[joinId];
            if (dep == null && join.isInner()) {
                return false;
            }

            int[] deps = getDependencies(joinId);

            // jrow2 collects the new join's matches, while jrowDep rebuilds each related slot so
            // that position k in every slot describes the same combination.
            final Table.JoinRow jrow2 = new Table.JoinRow();
            final Table.JoinRow[] jrowDep = new Table.JoinRow[jrows.length];
            if (dep != null) {
                for (int index : deps) {
                    jrowDep[index] = new Table.JoinRow();
                }
                for (int i = 0; i < dep.size; i += 2) {
                    // Empty pairs and slots without an index cannot supply a key and add nothing.
                    if (Table.JoinRow.isEmpty(dep, i) || line.joins[joinId].getIndex() == null) {
                        continue;
                    }
                    // Moves the referenced slot onto pair i so evalObject reads that row's values.
                    setUpLine(line, joinId, line.joins[joinId].getIndex().table, dep.get[i], dep.get[i + 1]);
                    Object key = join.getLeft().evalObject(line, join.getType());

                    Table.JoinRow cachedRows = getResultFromJoinCache(join, key);
                    if (cachedRows != null) {
                        checkSize(cachedRows);
                        for (int j = 0; j < cachedRows.size; j += 2) {
                            jrow2.add(cachedRows.get[j]);
                            jrow2.add(cachedRows.get[j + 1]);
                        }
                        for (int index : deps) {
                            // Reads position i of each related slot, so those slots are treated as
                            // parallel, pair by pair, to dep.
                            syncDependentValues(cachedRows.size, i, jrows, jrowDep, index);
                        }

                        checkSize(jrows);
                    }
                }
                // jrowDep[joinId] always exists here because getDependencies includes joinId; it
                // stays empty when no pair produced a cached match.
                if ((jrowDep[joinId].size == 0) && join.isInner()) {
                    return false;
                }
            }
            jrow = jrow2;
            // Expanded slots replace the originals; slots that stayed empty keep their previous
            // rows.
            for (int index : deps) {
                jrows[index] = (jrowDep[index] != null && jrowDep[index].size != 0) ? jrowDep[index] : jrows[index];
            }

            jrows[tj.getIndex()] = jrow;

            checkSize(jrows);

            if (JoinComputer.LOGGER.isDebugEnabled()) {
                JoinComputer.LOGGER.debug("[ " + tj.getJoin().getTableName() + '@' + tj.getIndex() + "] Dep Joins size : " + jrow.size);
            }

            // Recorded after use, so getDependencies on later tables and later lines treats this
            // slot as related to joinId.
            Set<Integer> set = dependencies.computeIfAbsent(joinId, k -> new HashSet<>());
            set.add(tj.getIndex());
            if (jrow.size > 0) {
                setUpLine(line, tj.getIndex(), join.getIndex(), jrow.get[0], jrow.get[1]);
            }
        } else {
            // The left key reads only the main line, so one cache lookup is enough; the stored row
            // may be null for non-inner joins.
            final Object key = join.getLeft().evalObject(line, join.getType());
            jrow = join.getIndex().getJoinCache().get(join.getRightSource()).get(key);
            if ((jrow == null) && (join.isInner())) {
                return false;
            }
            jrows[tj.getIndex()] = jrow;
            checkSize(jrows);
            if (JoinComputer.LOGGER.isDebugEnabled()) {
                JoinComputer.LOGGER.debug("[ " + tj.getJoin().getTableName() + '@' + tj.getIndex() + "] Joins size : " + ((jrow != null) ? jrow.size : "N/A"));
            }
            if (jrow != null) {
                setUpLine(line, tj.getIndex(), join.getIndex(), jrow.get[0], jrow.get[1]);
            }
        }
        return true;
    }

    /**
     * Returns one JoinRow per join slot, or null when there are no joins, ordering failed, or any
     * table failed to join.
     */
    private Table.JoinRow[] join(Line line) {
        if ((joins == null) || (joins.length == 0) || inError) {
            return null;
        }

        if (order == null) {
            JoinOrdering ordering = new JoinOrdering(joins);
            Optional<List<JoinOrdering.TableJoin>> list = ordering.order();
            if (!list.isPresent()) {
                inError = true;
                return null;
            }
            order = list.get();
        }

        if (JoinComputer.LOGGER.isDebugEnabled()) {
            for (JoinOrdering.TableJoin tj : order) {
                String alias = tj.getJoin().getAlias() != null ? tj.getJoin().getAlias().getAlias() : "";
                JoinComputer.LOGGER.debug("Join " + tj.getJoin().getTableName() + " ( " + alias + ") depend " + tj.getJoinId());
            }
        }

        final Table.JoinRow[] jrows = new Table.JoinRow[joins.length];

        boolean joinDone = true;

        for (JoinOrdering.TableJoin tj : order) {
            // The compound assignment still runs joinTable for every table after a failure; only
            // the returned result becomes null.
            joinDone &= joinTable(tj, line, jrows);
        }

        if (JoinComputer.LOGGER.isDebugEnabled()) {
            JoinComputer.LOGGER.debug("Joins size : " + (joinDone ? jrows.length : "NA"));
            if (joinDone) {
                for (int i = 0; i < jrows.length; i++) {
                    JoinComputer.LOGGER.debug("[" + i + "] = " + ((jrows[i] != null) ? jrows[i].toString() : "<null>"));
                }
            }
        }
        return joinDone ? jrows : null;
    }

    /**
     * @param line
     * @return null if no joins where done
     */
    public Table.JoinRow[] joinTables(Line line) {
        final Table.JoinRow[] jrows = join(line);
        if (jrows != null) {
            cursor.setRows(jrows);
        }
        return jrows;
    }

    /**
     * Returns false once the cursor has no combination left; otherwise positions the line on the
     * current combination and advances.
     */
    public boolean setJoinLine(Line line, Table.JoinRow[] jrows) {
        final boolean bjoin = cursor.hasNext();
        if (JoinComputer.LOGGER.isDebugEnabled()) {
            JoinComputer.LOGGER.debug("Join line hasJoin=" + bjoin);
        }
        if (bjoin) {
            joinLine(line, jrows);
        }
        return bjoin;
    }

    private void joinLine(Line line, Table.JoinRow[] jrows) {
        // For each slot, reads the pair at the cursor's offset y. A missing row or an offset past
        // its size resets the slot, a core of -1 clears index and pkey, and any other core selects
        // that index and key position.
        for (int i = 0; i < jrows.length; i++) {
            final Table.JoinRow jrow = jrows[i];
            final Line.JoinIndex jline = line.joins[i];
            final int y = cursor.getY(i);
            if (jrow == null || y >= jrow.size) {
                jline.resetIndex();
            } else {
                Index jindex = null;
                if (jrow.get[y] == -1) {
                    jindex = null;
                    jline.pkey = -1;
                    jline.setIndex(jindex);
                } else {
                    jindex = joins[i].getIndex().indexes[jrow.get[y]];
                    jline.pkey = jindex.getIndexKeyPosition(jrow.get[y + 1]);
                    jline.setIndex(jindex);
                }
            }
        }
        // Advanced only after every slot has read the current offsets.
        cursor.next();
    }

}
