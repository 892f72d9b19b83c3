package io.lornelix;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * What tables and views of a schema share: name, schema, folder, dates and alias.
 */
public abstract class AbstractTable implements Comparable<AbstractTable> {

    protected final String name;
    protected Schema schema;
    protected String dirPath;
    /** Metadata version read or written; 0 until the metadata is loaded or saved. */
    protected int version;
    protected int previousVersion;
    protected LocalDateTime creationDate;
    protected long creationTS;
    protected LocalDateTime lastAccessDate;
    protected LocalDateTime lastAccessDateSaved;
    protected String alias;

    protected AbstractTable(String name, Schema schema) {
        this.name = name;
        this.schema = schema;
        this.dirPath = schema != null ? schema.getDirPath() + '/' + name : name;
    }

    public String getName() {
        return name;
    }

    public Schema getSchema() {
        return schema;
    }

    public String getDirPath() {
        return dirPath;
    }

    /**
     * For example "sales.orders".
     */
    public String getFullName() {
        return schema != null ? schema.getName() + '.' + name : name;
    }

    public String getQuotedFullName() {
        return schema != null ? '`' + schema.getName() + "`.`" + name + '`' : '`' + name + '`';
    }

    public void setCreationDate(LocalDateTime creationDate) {
        this.creationDate = creationDate;
        this.creationTS = creationDate == null ? 0L : creationDate.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    public long getCreationTimeStamp() {
        return creationTS;
    }

    public LocalDateTime getLastAccessDate() {
        return lastAccessDate;
    }

    public void touch() {
        lastAccessDate = LocalDateTime.now();
    }

    public String getAliasName() {
        return alias;
    }

    public void setAliasName(String alias) {
        this.alias = alias;
    }

    public void removeAliasName() {
        this.alias = null;
    }

    public boolean isView() {
        return false;
    }

    public boolean isVTable() {
        return this instanceof VTable;
    }

    public boolean isExternal() {
        return false;
    }

    public boolean isTemporaryTable() {
        return false;
    }

    /**
     * Registers this table in its schema, where lookups by name and alias find it.
     */
    public void addToSchema() {
        schema.add(this);
    }

    public abstract void drop() throws IOException;

    /**
     * @return the memory freed in bytes.
     */
    public abstract long unload();

    /**
     * @return true if the metadata were written again in the current format.
     */
    public abstract boolean saveIfOldVersion() throws IOException;

    @Override
    public int compareTo(AbstractTable o) {
        int res = String.CASE_INSENSITIVE_ORDER.compare(name, o.name);
        if (res == 0 && schema != null && o.schema != null) {
            res = String.CASE_INSENSITIVE_ORDER.compare(schema.getName(), o.schema.getName());
        }
        return res;
    }
}
