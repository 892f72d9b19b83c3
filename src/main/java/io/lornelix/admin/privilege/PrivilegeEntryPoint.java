/*
 * A static front over one PrivilegeAPI driver, which is built on first use. getRequiredPrivilege
 * maps each SQL operation to a privilege bit or to one of three markers, and checkRights then
 * tests it against the narrowest object it is given: the table (where a grant on its schema also
 * counts), else the schema, else the warehouse. Group names come from Hadoop's
 * UserGroupInformation, but only when the driver handles groups. Role lookups, listings and grants
 * go straight to the driver.
 */
package io.lornelix.admin.privilege;

import io.lornelix.Schema;
import io.lornelix.VTable;
import io.lornelix.admin.privilege.api.PrivilegeAPI;
import io.lornelix.admin.privilege.impl.DefaultPrivilegeDriver;
import io.lornelix.tree.SQL;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Where the rest of the program asks who may do what. Admins may do everything; others need the
 * privilege that the operation asks for, on the table (or its schema), the schema, or the
 * warehouse. A null user is the program itself and is never refused.
 */
public final class PrivilegeEntryPoint {

  /**
   * Each constant is a single bit, the same value as its PrivilegeNames entry.
   */
  public static final int SELECT = PrivilegeNames.SELECT.getValue();
  public static final int INSERT = PrivilegeNames.INSERT.getValue();
  public static final int DELETE = PrivilegeNames.DELETE.getValue();
  public static final int ALTER = PrivilegeNames.ALTER.getValue();
  public static final int GRANT = PrivilegeNames.GRANT.getValue();
  public static final int CREATE = PrivilegeNames.CREATE.getValue();
  public static final int DROP = PrivilegeNames.DROP.getValue();

  /** Privileges on a table or a schema. */
  public static final int[] PRIVILEGES = {SELECT, INSERT, DELETE, ALTER, GRANT, CREATE, DROP};
  /** Privileges on the warehouse. */
  public static final int[] WH_PRIVILEGES = {PrivilegeNames.CREATE_SCHEMA.getValue(),
      PrivilegeNames.MONITOR_QUERIES.getValue(), PrivilegeNames.MONITOR_DIAGNOSTIC.getValue(),
      PrivilegeNames.MONITOR_CONFIGURATION.getValue()};

  /**
   * Markers, not bits: NONE asks for no check, ANY accepts any one table privilege, ADMIN_ONLY
   * refuses every non-admin. Values of zero or below cannot clash with the positive privilege
   * bits.
   */
  private static final int NONE = 0;
  private static final int ANY = -1;
  private static final int ADMIN_ONLY = -2;

  /**
   * Volatile, so a driver set by init on one thread is seen by the others. driver() reads it once
   * into a local.
   */
  private static volatile PrivilegeAPI driver;

  private PrivilegeEntryPoint() {
  }

  public static synchronized void init() {
    driver = new DefaultPrivilegeDriver();
  }

  private static PrivilegeAPI driver() {
    PrivilegeAPI d = driver;
    // Without an earlier call to init, the first use builds the driver.
    if (d == null) {
      init();
      d = driver;
    }
    return d;
  }

  public static String getPrivilegeName(int priv) {
    return PrivilegeNames.getName(priv);
  }

  /**
   * The privilege an operation needs.
   */
  static int getRequiredPrivilege(SQL.Operation operation) {
    // A null operation needs nothing.
    if (operation == null) {
      return NONE;
    }
    switch (operation) {
      case SELECT:
      case UNION:
      case SHOW:
      case SHOW_MEMORY:
      case SHOW_TABLECOUNT:
      case SHOW_DICTIONARIES:
      case EXPORT:
      case USE:
        return SELECT;
      case DESCRIBE:
        // DESCRIBE passes if any one of the seven table privileges is held.
        return ANY;
      case LOAD:
      case INSERT:
      case IMPORT:
      case COMMIT:
      case ROLLBACK:
      case SYNCHRONIZE:
      case SAVE_PARTITIONS:
      case SEND_PARTITION:
        return INSERT;
      case DELETE:
      case TRUNCATE:
        return DELETE;
      case ALTER_DDL:
      case ADD_INDEX:
      case DROP_INDEX:
      case UNLOAD:
      case COMPACT:
      case TABLE_INTEGRITY_CHECK:
      case DROP_ANALYTICS:
      case REBALANCE:
        return ALTER;
      case CREATE:
      case CREATE_VIEW:
        return CREATE;
      case DROP:
      case DROP_VIEW:
        return DROP;
      case CREATE_SCHEMA:
        return PrivilegeNames.CREATE_SCHEMA.getValue();
      case DROP_SCHEMA:
      case CREATE_USER:
      case DROP_USER:
      case SET:
      case UPDATE_LICENSE:
      case APPLY_TOPOLOGY:
      case SHOW_CONFIG:
        return ADMIN_ONLY;
      // Any operation not listed needs no privilege, so a new operation is open to everyone until
      // it is added here.
      default:
        return NONE;
    }
  }

  public static boolean isAdmin(String user) {
    // A null user counts as an admin.
    return user == null || driver().isAdmin(user);
  }

  /**
   * @return the first of the users that is not an admin, or null when all are.
   */
  public static String isAdmin(String[] users) {
    for (String user : users) {
      if (!isAdmin(user)) {
        return user;
      }
    }
    return null;
  }

  public static boolean isLimited(String user) {
    return user != null && driver().isLimited(user);
  }

  public static Privilege.NoPrivilegeOn checkRights(String user, SQL.Operation operation, VTable vtable) {
    // The schema comes from the table. A null table gives a null schema, so the check falls
    // through to the warehouse level.
    return checkRights(user, operation, vtable == null ? null : vtable.getSchema(), vtable, null);
  }

  public static Privilege.NoPrivilegeOn checkRights(String user, SQL.Operation operation, Schema schema, VTable vtable) {
    return checkRights(user, operation, schema, vtable, null);
  }

  public static Privilege.NoPrivilegeOn checkRights(String[] users, SQL.Operation operation, Schema schema, VTable vtable) {
    return checkRights(users, operation, schema, vtable, null);
  }

  public static Privilege.NoPrivilegeOn checkRights(String[] users, SQL.Operation operation, Schema schema, VTable vtable,
      Set<String> columns) {
    // Every user must pass; the first refusal is returned, and an empty array is never refused.
    for (String user : users) {
      Privilege.NoPrivilegeOn no = checkRights(user, operation, schema, vtable, columns);
      if (no != null) {
        return no;
      }
    }
    return null;
  }

  /**
   * @return null when the user may run the operation on the columns (null or empty: the table
   *         itself) of the table, or on the schema when there is no table, or on the warehouse
   *         when there is neither; otherwise why not.
   */
  public static Privilege.NoPrivilegeOn checkRights(String user, SQL.Operation operation, Schema schema, VTable vtable,
      Set<String> columns) {
    // Admins skip every check, ADMIN_ONLY ones included.
    if (user == null || isAdmin(user)) {
      return null;
    }
    final int priv = getRequiredPrivilege(operation);
    if (priv == NONE) {
      return null;
    }
    if (priv == ADMIN_ONLY) {
      return new Privilege.NoPrivilegeOn(user, "user is not in admin role");
    }
    final PrivilegeAPI d = driver();
    final Set<String> groups = getGroups(d, user);
    if (vtable != null) {
      // A schema passed in explicitly wins over the table's own schema.
      final Schema sch = schema != null ? schema : vtable.getSchema();
      final Set<String> cols = columns == null ? Collections.emptySet() : columns;
      // For ANY, the seven privileges are tried in turn until one is granted through the driver or
      // through the schema.
      final int[] privs = priv == ANY ? PRIVILEGES : new int[] {priv};
      for (int p : privs) {
        // A grant on the schema covers the whole table, whatever columns were asked for.
        if (d.isGranted(user, groups, p, vtable, cols) || isGrantedOnSchema(d, user, p, sch)) {
          return null;
        }
      }
      // Example: "no SELECT privilege on table <full name> for columns [a, b]". For ANY the
      // message reads "no any privilege".
      return new Privilege.NoPrivilegeOn(user, "no " + privilegeName(priv) + " privilege on table " + vtable.getFullName()
          + (cols.isEmpty() ? "" : " for columns " + cols), vtable);
    }
    if (schema != null) {
      // On a schema, DESCRIBE needs SELECT. This check goes through the driver with the groups,
      // unlike isGrantedOnSchema.
      final int p = priv == ANY ? SELECT : priv;
      if (d.isGranted(user, groups, p, schema)) {
        return null;
      }
      return new Privilege.NoPrivilegeOn(user, "no " + privilegeName(p) + " privilege on schema " + schema.getName());
    }
    // CREATE_SCHEMA is the only privilege that is checked on the warehouse.
    if (priv == PrivilegeNames.CREATE_SCHEMA.getValue()) {
      return d.isGranted(user, groups, priv) ? null
          : new Privilege.NoPrivilegeOn(user, "no " + privilegeName(priv) + " privilege on the warehouse");
    }
    // a table or schema operation without its object has nothing to check
    return null;
  }

  private static String privilegeName(int priv) {
    // An unknown bit makes getPrivilegeName return null, and String.valueOf prints it as "null"
    // rather than throwing.
    return priv == ANY ? "any" : String.valueOf(getPrivilegeName(priv));
  }

  /**
   * A privilege given on the schema, to the user or one of its roles, covers its tables.
   */
  private static boolean isGrantedOnSchema(PrivilegeAPI d, String user, int priv, Schema schema) {
    if (schema == null) {
      return false;
    }
    // The user's own entry is matched with its name lower-cased. Roles are matched exactly under
    // the role prefix, and groups are not consulted here.
    UserPrivileges privileges = schema.getPrivileges();
    if (privileges.isGranted(priv, user)) {
      return true;
    }
    for (String role : d.getUserRoles(user)) {
      if (privileges.isStriclyGranted(priv, DefaultPrivilegeDriver.ROLE_PRIVILEGE_PREFIX + role)) {
        return true;
      }
    }
    return false;
  }

  private static Set<String> getGroups(PrivilegeAPI d, String user) {
    // Without group handling, Hadoop is not asked at all.
    if (!d.handleGroup()) {
      return Collections.emptySet();
    }
    // Builds a UserGroupInformation for the bare name and copies its group names into a set.
    return new HashSet<>(Arrays.asList(UserGroupInformation.createRemoteUser(user).getGroupNames()));
  }

  /**
   * A privilege on the warehouse, such as a monitor one.
   */
  public static boolean isGranted(String user, int priv) {
    // Admins and the null user pass, as in checkRights.
    if (user == null || isAdmin(user)) {
      return true;
    }
    PrivilegeAPI d = driver();
    return d.isGranted(user, getGroups(d, user), priv);
  }

  /**
   * This method and the ones after it pass straight to the driver, building it first if needed.
   */
  public static void getPrivileges(VTable vtable, List<Object[]> res, String user) {
    driver().getPrivileges(vtable, res, user);
  }

  public static void getPrivileges(Schema schema, List<Object[]> res, String user) {
    driver().getPrivileges(schema, res, user);
  }

  public static void getPrivileges(List<Object[]> res, String user) {
    driver().getPrivileges(res, user);
  }

  public static List<String> getAllRoles() {
    return driver().getAllRoles();
  }

  public static List<String> getUserRoles(String user) {
    return driver().getUserRoles(user);
  }

  public static List<String> getRoleUsers(String role) {
    return driver().getRoleUsers(role);
  }

  public static void grantUserRole(String user, String[] roles) throws IOException {
    driver().grantUserRole(user, roles);
  }

  public static void revokeUserRole(String user, String[] roles) throws IOException {
    driver().revokeUserRole(user, roles);
  }
}
