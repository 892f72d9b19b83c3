/*
 * Records which dimensions and value columns a query touched, so the query can be logged and later
 * shown against its table. fetchIndexInformation fills the state from a live SQL object: the
 * vtable and table names, the table's field arrays, bitmaps of hit dimension ids and column ids,
 * and the join count. The field arrays are transient, so after deserialization readObject calls
 * loadFields, which looks the table up again by its stored names. computeHit then sorts the
 * table's fields into hit dimensions, hit columns and the rest, using those fields and the two
 * bitmaps.
 */
package io.lornelix.server.events;

import com.google.common.annotations.VisibleForTesting;

import io.lornelix.Field;
import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.tree.SQL;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.List;

import org.roaringbitmap.RoaringBitmap;

/**
 * Holds information on the columns used in this query in order to log the query.
 */
public class QueryIndexInformation implements Serializable {

    /**
     * Not serialized; rebuilt by loadFields from the stored names, and left null when the table
     * cannot be found.
     */
    private transient Field[] tableFields;
    private transient Field[] dimFields;
    private transient Field[] colFields;
    private String tableName;
    private String vtableName;
    /**
     * Dimension identifiers hit by the query, matched against Field.getDimIdentifier in
     * computeHit.
     */
    private RoaringBitmap hitDims;
    /**
     * Column ids hit by the query, matched against Field.columnId; a non-empty set makes isHybrid
     * true.
     */
    private RoaringBitmap hitCols;
    private int computedJoins;

    public QueryIndexInformation() {
    }

    public QueryIndexInformation(
            String tableName,
            String vtableName,
            RoaringBitmap hitDims,
            RoaringBitmap hitCols,
            int computedJoins) {
        this.tableName = tableName;
        this.vtableName = vtableName;
        this.hitDims = hitDims;
        this.hitCols = hitCols;
        this.computedJoins = computedJoins;
    }

    /**
     * Uses the SQL object to add the index information.
     *
     * @param sql is the operation to be performed.
     */
    public void fetchIndexInformation(SQL sql) {
        // The vtable name is always taken, but a null or subquery table leaves the table name and
        // fields untouched, and computeHit then does nothing.
        this.vtableName = sql.vtable.getFullName();
        Table t = sql.table;
        if (t != null && !t.isSubQuery()) {
            this.tableName = sql.table.name;
            this.tableFields = sql.table.fields;
            this.dimFields = sql.table.dimFields;
            this.colFields = sql.table.valFields;
        }
        // Fresh bitmaps on each call, so a second call replaces the earlier hits instead of
        // merging with them.
        hitDims = new RoaringBitmap();
        hitCols = new RoaringBitmap();
        for (int id : sql.dimIds) {
            hitDims.add(id);
        }
        for (int id : sql.columnIds) {
            hitCols.add(id);
        }
        // A null joins array counts as zero joins.
        this.computedJoins = sql.joins != null ? sql.joins.length : 0;
    }

    public boolean isHybrid() {
        // False for an instance built with the no-argument constructor and never fetched, since
        // hitCols is then null.
        return hitCols != null && !hitCols.isEmpty();
    }

    /**
     * Splits the fields of the table in three categories: hit dimensions, hit columns and unused.
     */
    @VisibleForTesting
    public void computeHit(List<Field> greens, List<Field> oranges, List<Field> whites) {
        // The lists are left unchanged when no table fields are known. Each field lands in exactly
        // one list, and a dimension field whose identifier is not in hitDims goes to whites even
        // if its columnId is in hitCols.
        if (tableName == null || tableFields == null) return;
        for (Field fi : tableFields) {
            if (fi.isDim && hitDims.contains(fi.getDimIdentifier())) {
                greens.add(fi);
            } else if (!fi.isDim && hitCols.contains(fi.columnId)) {
                oranges.add(fi);
            } else {
                whites.add(fi);
            }
        }
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        // The default read restores the names, bitmaps and join count first, because loadFields
        // needs the names.
        ois.defaultReadObject();
        loadFields();
    }

    /**
     * This method is called when the information has been loaded from file (history), and therefore it cannot
     * contain fields information (because they are transient).
     */
    public void loadFields() {
        // Both names are needed for the lookup; otherwise the fields stay null.
        if (vtableName == null || tableName == null) return;
        Table t;
        // An IllegalArgumentException from any lookup leaves the fields unset instead of failing
        // deserialization.
        try {
            final Schema schema = Schemas.get(Schemas.getTableFromName(vtableName).getSchema());
            if (schema == null) return;
            VTable vtable = Schemas.extractVTable(vtableName);
            t = vtable != null ? vtable.getTable(tableName) : null;
        } catch (IllegalArgumentException e) {
            return;
        }
        if (t != null) {
            tableFields = t.fields;
            dimFields = t.dimFields;
            colFields = t.valFields;
        }
    }

    public String getVTableName() {
        return this.vtableName;
    }

    public String getTableName() {
        return this.tableName;
    }

    public Field[] getTableFields() {
        return this.tableFields;
    }

    public Field[] getDimFields() {
        return this.dimFields;
    }

    public RoaringBitmap getHitCols() {
        return hitCols;
    }

    public RoaringBitmap getHitDims() {
        return hitDims;
    }

    /**
     * Resolves the table again on every call instead of caching it; returns null when the vtable
     * name is missing, the vtable or table is not found, or a lookup throws
     * IllegalArgumentException.
     */
    public Table getTable() {
        try {
            VTable vtable = vtableName != null ? Schemas.extractVTable(vtableName) : null;
            return vtable != null ? vtable.getTable(tableName) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public int getComputedJoins() {
        return computedJoins;
    }
}
