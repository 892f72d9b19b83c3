/*
 * Produces pre-joined rows for a table. Incoming rows are buffered in a temporary dimension table
 * that mirrors every field of the source table, and the table's joins are rebound to read from it.
 * Once the buffer reaches the configured size, or on request when it is not empty, compute commits
 * it and runs JoinComputer over each stored row. Each joined combination is inserted into the
 * target given by TableComputing, repeated by the row's count, and the buffer is then truncated. A
 * reentrant lock serializes insertion, computation and stop, while two volatile flags let stop and
 * errors end a computation in progress.
 */
package io.lornelix.joins;

import io.lornelix.Field;
import io.lornelix.Index;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.ValueConverter;
import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.exception.IndexTooBigException;
import io.lornelix.tree.Join;
import io.lornelix.tree.Line;
import io.lornelix.tree.RefTree;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PreJoinComputer {

    private static final Logger LOGGER = LogManager.getLogger(PreJoinComputer.class);

    private static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
    private static final Join[] EMPTY_JOIN_ARRAY = new Join[0];

    /**
     * Shared by all instances to serialize the rewrite of calculated field sources.
     */
    private static final Object CREATE_TMP_TABLE_LOCK = new Object();
    /**
     * Gives each temporary table a distinct name suffix; the first instance built on a table named
     * sales uses sales_prejoin_0.
     */
    private static final AtomicLong PRE_JOIN_TABLE_COUNTER = new AtomicLong();

    /**
     * Number of buffered lines at which computeIfFull starts a computation.
     */
    private final int pendingLinesThreshold = ConfBaseOptions.JOIN_SIZE.getInt();

    /**
     * Reentrant because insertLineAndComputeIfFull calls computeIfFull while already holding it.
     */
    private final Lock lock = new ReentrantLock();

    private final Table table;
    private final JoinComputer joins;
    private final Line line;
    private final ValueConverter converter;

    private VTable tempVTable;
    private Table tempTable;

    private int pendingLines = 0;
    /**
     * Volatile so a compute loop running under the lock sees stop() or an index overflow without
     * waiting for the lock.
     */
    private volatile boolean tooBigStop = false;
    private volatile boolean emergencyStop = false;

    public PreJoinComputer(Table table) {
        this.table = table;

        // Joins and fields must be loaded before setup rebinds their references to the temporary
        // table.
        table.ensureJoinBuilded();
        table.getJoins().forEach(j -> j.ensureLoaded(table));
        table.getFields().forEach(f -> f.ensureLoaded(table));

        this.line = new Line();
        this.joins = new JoinComputer(table.getJoins().toArray(EMPTY_JOIN_ARRAY));
        this.converter = new ValueConverter(false, false, true);
        createTmpTable();
        // Runs after createTmpTable because setup rebinds join references to tempTable fields.
        table.getJoins().forEach(this::setup);
    }

    public void stop() {
        // Set before taking the lock so a running compute returns and releases it. The temporary
        // table is then dropped and the join caches released, with IO failures ignored.
        emergencyStop = true;
        lock.lock();
        try {
            try {
                tempVTable.drop();
            } catch (IOException ioe) {
            }

            try {
                joins.close();
            } catch (IOException ioe) {
            }
        } finally {
            lock.unlock();
        }
    }

    private void setup(Join j) {
        List<RefTree> refs = new LinkedList<>();

        // The same list receives both reference kinds from each side.
        j.getLeft().getReferences(refs, refs);
        j.getRight().getReferences(refs, refs);

        // Only references into the source table, matched on schema and name, are moved; references
        // to other tables stay.
        refs.stream().filter(r -> r.isInTable(table.vtable.getSchema().getName(), table.vtable.getName())).forEach(this::setup);
    }

    private void setup(RefTree r) {
        r.set(tempTable.vtable, tempTable.getFieldNoCheck(r));
    }

    private void createTmpTable() {
        final String joinTempTable = table.vtable.getName() + "_prejoin_" + PRE_JOIN_TABLE_COUNTER.getAndIncrement();
        tempVTable = new VTable(joinTempTable, table.vtable.getSchema());
        tempVTable.setFlag(VTable.Flag.PRE_JOIN, true);
        try {
            List<Field> fields = new LinkedList<>();
            int dimIndex = 0;
            List<Field> expressions = new LinkedList<>();
            // Every source field is cloned as a dimension, numbered from 0 in source order.
            for (Field f : table.fields) {
                Field tf = f.clone();
                ensureTable(tf);
                if (tf.getCalculationTree() != null) {
                    expressions.add(tf);
                }
                tf.setDimIdentifier(dimIndex++);
                tf.isDim = true;
                fields.add(tf);
            }

            // Rewrite calculated field sources one instance at a time
            synchronized (CREATE_TMP_TABLE_LOCK) {
                // References are switched to the temporary table only long enough to regenerate
                // the source text, then reverted in place. The static lock keeps concurrent
                // instances from interleaving these switches.
                for (Field tf : expressions) {

                    // First ensure to replace table with tempvtable
                    List<RefTree> refs = new LinkedList<>();
                    tf.getCalculationTree().getReferences(refs, refs);
                    refs.forEach(this::ensureTable);

                    String newSource = tf.getCalculationTree().getSource(tempVTable.getName(), true, true);
                    tf.setCalculationSource(newSource);
                    tf.setCalcTree(null);

                    // Revert to normal table
                    refs.forEach(this::revertTable);
                }
            }

            this.tempTable = tempVTable.createDimensionTable(fields);
            this.tempTable.create();
            this.tempVTable.updateTimestampFieldPrecision();
        } catch (Exception ex) {
            // Construction cannot continue without the temporary table, so the failure is rethrown
            // unchecked.
            LOGGER.error("Unable to create temp table from computing pre-joins.", ex);
            throw new IllegalStateException("Unable to create temp table from computing pre-joins.", ex);
        }
    }

    private void ensureTable(RefTree tf) {
        // Unqualified references and those naming the source table are moved to the temporary
        // table.
        if (tf.getTableName() == null || tf.getTableName().equals(table.vtable.getName())) {
            tf.setVTable(tempVTable);
        }
    }

    private void revertTable(RefTree tf) {
        // Undoes ensureTable by matching the temporary table's name instead.
        if (tf.getTableName() == null || tf.getTableName().equals(tempVTable.getName())) {
            tf.setVTable(table.vtable);
        }
    }

    private void ensureTable(Field tf) {
        if (tf.getTableName() == null || tf.getTableName().equals(table.vtable.getName())) {
            tf.setTable(tempVTable);
        }
    }

    public boolean shouldStop() {
        return emergencyStop || tooBigStop;
    }

    public boolean isEmergencyStop() {
        return emergencyStop;
    }

    public boolean isTooBigStop() {
        return tooBigStop;
    }

    /**
     * Any failure, including an index overflow, sets the emergency stop instead of propagating.
     */
    public void insertLineAndComputeIfFull(TableComputing tableComputing, Object[] row) {
        lock.lock();
        try {
            insertLine(row);
            computeIfFull(tableComputing);
        } catch (Exception e) {
            setInError(e);
        } finally {
            lock.unlock();
        }
    }

    private void insertLine(Object[] row) throws IOException {
        // After an overflow, further lines are dropped.
        if (tooBigStop) {
            return;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Insert line for prejoin " + Arrays.toString(row));
        }
        try {
            tempTable.insertRow(0, row, EMPTY_OBJECT_ARRAY);
            pendingLines++;
        } catch (IndexTooBigException e) {
            LOGGER.error("Index too big, stopping join computation on " + tempTable.getFullName());
            // Set before rethrowing so later inserts are skipped; the caller then also sets
            // emergencyStop.
            tooBigStop = true;
            throw e;
        }
    }

    private void prepare() throws IOException {
        // Commits the buffered inserts so the index read below and the join caches see them.
        tempVTable.fastCommit();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Commit done, table size = " + table.getCount());
        }

        final Index index = tempTable.indexes[0];

        line.setIndex(index);

        // Fills each join's cache from the freshly committed data before any lookup.
        joins.setUp(line);
    }

    public void computeIfNotEmpty(TableComputing tableComputing) throws IOException {
        lock.lock();
        try {
            if (0 < pendingLines) {
                compute(tableComputing);
            }
        } finally {
            lock.unlock();
        }
    }

    public void computeIfFull(TableComputing tableComputing) throws IOException {
        lock.lock();
        try {
            // The first check only matters when the threshold is zero or negative.
            if (0 < pendingLines && pendingLinesThreshold <= pendingLines) {
                compute(tableComputing);
            }
        } finally {
            lock.unlock();
        }
    }

    private void compute(TableComputing tableComputing) throws IOException {
        prepare();

        int irow = 0;
        final Object[] row = new Object[tempTable.fields.length];
        // Walks the temporary index row by row; each row carries a count of stored lines.
        while (irow < line.getIndex().size_vrows) {

            if (shouldStop()) {
                // A stop leaves pendingLines and the buffered rows in place.
                return;
            }
            final long count = line.getIndex().getCount(irow);
            if (count == 0) {
                irow++;
                continue;
            }
            line.pkey = line.getIndex().getIndexKeyPosition(irow);
            final Table.JoinRow[] joinRows = joins.joinTables(line);

            // Null means some inner join found no match, so this stored row produces no output.
            if (joinRows == null) {
                ++irow;
                continue;
            }

            // One iteration per join combination from the cursor, each inserted count times; count
            // 3 with two combinations gives 6 inserts.
            while (compute(joinRows, row)) {
                for (int i = 0; i < count; i++) {
                    addRow(tableComputing, row);
                    if (shouldStop()) {
                        return;
                    }
                }

                // Cleared between combinations because getValue for a join field with no mapped
                // field returns the slot's previous value.
                Arrays.fill(row, null);
            }
            ++irow;
        }

        // Reached only when no stop occurred; resets the buffer for the next batch.
        pendingLines = 0;
        truncate();
    }

    public void setInError(Exception e) {
        LOGGER.error("Pre-join computer encountered an error, stop it", e);
        emergencyStop = true;
    }

    private void addRow(TableComputing tableComputing, Object[] row) throws IOException {
        tableComputing.insertRowFunction().doInsert(tableComputing.vTable(), tableComputing.table(), row, null, null,
                tableComputing.requestId(), converter);
    }

    /**
     * Fills row in tempTable.fields order from the current join combination. Returns false when
     * the cursor is exhausted or a stop was requested.
     */
    public boolean compute(Table.JoinRow[] joinRows, Object[] row) {
        if (shouldStop()) {
            return false;
        }
        final boolean bJoin = joins.setJoinLine(line, joinRows);
        if (!bJoin) {
            return false;
        }

        int pos = 0;
        for (Field f : tempTable.fields) {
            if (f.getJoin() != null) {
                row[pos] = getValue(f, f.getJoin(), line, row[pos]);
            } else {
                row[pos] = getValue(f, line);
            }
            pos++;
        }

        return true;
    }

    public void truncate() throws IOException {
        tempVTable.fastTruncate();
    }

    private static Object getValue(Field f, Line line) {
        return line.getIndex().getStr(f.getDimIdentifier(), line.key, line.pkey, line.getDimensionSize(f.getDimIdentifier())).toString();
    }

    /**
     * Returns null when the join slot is absent or has no current index, as after joinLine clears
     * a slot. Keeps value when the join's index table has no field matching f.
     */
    private static Object getValue(Field f, Join j, Line line, Object value) {
        final Line.JoinIndex join = get(j, line);
        if (join != null && join.getIndex()!=null) {
            Field ff = j.getIndex().getField(f);
            if (ff != null) {
                return join.getIndex().getStr(ff.getDimIdentifier(), join.key, join.pkey, join.getDimensionSize(ff.getDimIdentifier())).toString();
            } else {
                return value;
            }
        } else {
            return null;
        }
    }

    /**
     * Matches by identity, scanning the line's slots in order.
     */
    private static Line.JoinIndex get(Join j, Line line) {
        for (Line.JoinIndex join : line.joins) {
            if (j == join.getJoin()) {
                return join;
            }
        }
        return null;
    }
}
