package io.lornelix.jdbc.external;

import io.lornelix.VTable;
import io.lornelix.tree.TableAlias;

/**
 * The external table behind a table of the warehouse: its database, schema and table name in the
 * other database, and the alias it has in the statement being written.
 */
public class ExternalTable {

  private final VTable vTable;
  private String db;
  private String schema;
  private String table;
  private TableAlias alias;

  public ExternalTable(final VTable vTable) {
    this.vTable = vTable;
    if (vTable == null) {
      return;
    }
    final ExternalShowTable t = vTable.isSubQuery() ? null : vTable.getJDBCTable();
    if (t != null) {
      db = t.getDatabase();
      schema = t.getSchema();
      table = t.getTable();
    } else {
      table = vTable.getName();
    }
  }

  public String getDb() {
    return db;
  }

  public String getSchema() {
    return schema;
  }

  public String getTable() {
    return table;
  }

  public boolean isSubQuery() {
    return vTable != null && vTable.isSubQuery();
  }

  public TableAlias getAlias() {
    return alias;
  }

  public void setAlias(final TableAlias alias) {
    this.alias = alias;
  }

  /**
   * True when the name is the one of this table in the warehouse.
   */
  public boolean matchTable(final String name) {
    return vTable != null && name != null && vTable.getName().equalsIgnoreCase(name);
  }
}
