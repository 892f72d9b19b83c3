package io.lornelix.admin.privilege;

import io.lornelix.VTable;
import io.lornelix.file.JsonExportable;
import io.lornelix.file.JsonImportable;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.json.JsonObject;
import javax.json.JsonValue;
import javax.json.stream.JsonGenerator;

/**
 * The privileges of one user or role on one object: a bit per privilege, and for each bit the
 * columns it covers (no entry, or an empty set, means every column).
 */
public class Privilege implements JsonExportable, JsonImportable<Privilege> {

  public int bools;
  public final Map<Integer, ColumnPrivilege> fields = new ConcurrentHashMap<>();

  public Privilege() {
    // filled by load
  }

  /**
   * Holds the bits of privileges; add then sets the columns each one covers.
   */
  public Privilege(int privileges) {
    bools = privileges;
  }

  public synchronized Privilege add(int privileges) {
    return add(privileges, null);
  }

  /**
   * Adds every bit of privileges on the given column positions; none or an empty set gives every
   * column. Negative positions (unknown columns) are dropped.
   */
  public synchronized Privilege add(int privileges, Set<Integer> positions) {
    for (int bit = 1; bit != 0 && bit <= privileges; bit <<= 1) {
      if ((privileges & bit) == 0) {
        continue;
      }
      ColumnPrivilege current = fields.get(bit);
      boolean all = positions == null || positions.isEmpty();
      if (current == null || (bools & bit) == 0 || all) {
        current = new ColumnPrivilege(bit);
        fields.put(bit, current);
      } else if (current.getColumns().isEmpty()) {
        // already on every column
        continue;
      }
      if (!all) {
        positions.stream().filter(p -> p != null && p >= 0).forEach(current::add);
      }
      bools |= bit;
    }
    return this;
  }

  public synchronized Privilege remove(int privileges) {
    return remove(privileges, null);
  }

  /**
   * Removes every bit of privileges from the given column positions; none or an empty set, or a
   * privilege held on every column, removes the whole bit.
   */
  public synchronized Privilege remove(int privileges, Set<Integer> positions) {
    for (int bit = 1; bit != 0 && bit <= privileges; bit <<= 1) {
      if ((privileges & bit) == 0 || (bools & bit) == 0) {
        continue;
      }
      ColumnPrivilege current = fields.get(bit);
      if (positions != null && !positions.isEmpty() && current != null && !current.getColumns().isEmpty()) {
        current.remove(positions);
        if (!current.getColumns().isEmpty()) {
          continue;
        }
      }
      fields.remove(bit);
      bools &= ~bit;
    }
    return this;
  }

  /**
   * True when every bit of priv is held, whatever the columns.
   */
  public boolean can(int priv) {
    return priv != 0 && (bools & priv) == priv;
  }

  /**
   * True when every bit of priv is held on all the given column positions.
   */
  public boolean can(int priv, Set<Integer> positions) {
    if (!can(priv)) {
      return false;
    }
    for (int bit = 1; bit != 0 && bit <= priv; bit <<= 1) {
      if ((priv & bit) != 0) {
        ColumnPrivilege cp = fields.get(bit);
        if (cp != null && !cp.can(positions)) {
          return false;
        }
      }
    }
    return true;
  }

  @Override
  public void save(JsonGenerator gene) {
    gene.write("bools", bools);
    gene.writeStartArray("fields");
    for (ColumnPrivilege cp : fields.values()) {
      gene.writeStartObject();
      cp.save(gene);
      gene.writeEnd();
    }
    gene.writeEnd();
  }

  @Override
  public Privilege load(JsonObject object) {
    bools = object.getInt("bools", 0);
    fields.clear();
    if (object.containsKey("fields")) {
      for (JsonValue v : object.getJsonArray("fields")) {
        ColumnPrivilege cp = new ColumnPrivilege().load(v.asJsonObject().getJsonObject("columnprivilege"));
        fields.put(cp.getOperation(), cp);
      }
    }
    return this;
  }

  /**
   * Why a user may not run an operation.
   */
  public static class NoPrivilegeOn {
    private final String user;
    private final String reason;
    private final VTable table;

    public NoPrivilegeOn(String user, String reason) {
      this(user, reason, null);
    }

    public NoPrivilegeOn(String user, String reason, VTable table) {
      this.user = user;
      this.reason = reason;
      this.table = table;
    }

    /**
     * The table refused, null when the refusal is on a schema or the warehouse.
     */
    public VTable getTable() {
      return table;
    }

    public String getUser() {
      return user;
    }

    public String getReason() {
      return reason;
    }

    @Override
    public String toString() {
      return user + ": " + reason;
    }
  }
}
