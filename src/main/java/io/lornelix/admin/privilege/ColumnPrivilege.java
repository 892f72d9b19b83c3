package io.lornelix.admin.privilege;

import io.lornelix.file.JsonExportable;
import io.lornelix.file.JsonImportable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.stream.JsonGenerator;

public class ColumnPrivilege implements JsonExportable, JsonImportable<ColumnPrivilege> {

  private int operation;
  private Set<Integer> columns = new HashSet<>();

  public ColumnPrivilege() {
    // so we can instantiate privileges before loading them
  }

  public ColumnPrivilege(int operation) {
    this.operation = operation;

  }

  public int getOperation() {
    return operation;
  }

  public Set<Integer> getColumns() {
    // Returns a copy, so changes by callers never reach the held set.
    return new HashSet<>(columns);
  }

  public ColumnPrivilege add(int columnPosition) {
    this.columns.add(columnPosition);
    return this;
  }

  public ColumnPrivilege add(Set<Integer> columnPositions) {
    this.columns.addAll(columnPositions);
    return this;
  }

  public ColumnPrivilege remove(Set<Integer> columnPositions) {
    this.columns.removeAll(columnPositions);
    return this;
  }

  /**
   * An empty column set means the privilege covers every column. Otherwise every requested
   * position must be held, and an empty request always passes.
   */
  public boolean can(Set<Integer> columnPosition) {
    if (columns.isEmpty()) {
      return true;
    }
    return columns.containsAll(columnPosition);
  }

  /**
   * Load high level privilege from the stored file.
   *
   * @param in
   * @return the privilege.
   * @throws IOException
   */
  public ColumnPrivilege load(final DataInputStream in) throws IOException {
    // Binary layout: operation, count, then count positions. Positions stored as -1 are skipped,
    // so the loaded set can be smaller than the count.
    operation = in.readInt();
    int size = in.readInt();
    for (int i = 0; i < size; i++) {
      int position = in.readInt();
      // if the column was deleted it will be marked as -1
      if (position != -1) {
        columns.add(position);
      }
    }

    return this;
  }

  /**
   * Save the privilege to the stored file.
   *
   * @param out
   * @return the privilege.
   * @throws IOException
   */
  public ColumnPrivilege save(final DataOutputStream out) throws IOException {
    out.writeInt(operation);
    // Removing -1 before taking the size keeps the written count equal to the positions that
    // follow.
    columns.remove(-1); // in case there is... should not have...
    out.writeInt(columns.size());
    for (Integer columnPosition : columns) {
      out.writeInt(columnPosition);
    }

    return this;
  }

  @Override
  public void save(JsonGenerator gene) {
    gene.writeStartObject("columnprivilege");
    gene.write("operation", getOperation());

    gene.writeStartArray("columns");
    for (Integer i : columns) {
      gene.write(i.intValue());
    }
    gene.writeEnd();

    gene.writeEnd();
  }

  @Override
  public ColumnPrivilege load(JsonObject object) {
    // Positions are added to any already held, not replacing them.
    JsonArray array = object.getJsonArray("columns");
    operation = object.getInt("operation");
    for (int i = 0; i < array.size(); i++) {
      columns.add(array.getInt(i));
    }

    return this;
  }
}
