/*
 * Pairs a table with the alias the FROM clause gives it; references that share one instance all
 * see a rename made by renameAlias. Equality needs the same alias and the same full table name.
 */
package io.lornelix.tree;

import io.lornelix.VTable;

import java.util.Objects;

/**
 * A table under the name given in the FROM clause. Renaming changes it for every reference that
 * shares it.
 */
public class TableAlias {
    private final VTable table;
    private String alias;

    public TableAlias(VTable table, String alias) {
        this.table = table;
        this.alias = alias;
    }

    public VTable getTable() {
        return table;
    }

    public String getAlias() {
        return alias;
    }

    public void renameAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TableAlias)) {
            return false;
        }
        TableAlias t = (TableAlias) o;
        // Two aliases of one table, such as a and b, are unequal.
        return Objects.equals(alias, t.alias) && Objects.equals(tableName(), t.tableName());
    }

    private String tableName() {
        return table != null ? table.getFullName() : null;
    }

    @Override
    public int hashCode() {
        // Only the table name is hashed, so equal aliases hash alike and the hash does not change
        // after renameAlias.
        return Objects.hash(tableName());
    }

    @Override
    public String toString() {
        return alias;
    }
}
