package io.lornelix.admin.privilege.api;

import io.lornelix.Schema;
import io.lornelix.VTable;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * A privilege driver: roles of the users, the admin role, and the privilege checks on the
 * warehouse, a schema or a table.
 */
public interface PrivilegeAPI {

  boolean isAdmin(String user);

  boolean isLimited(String user);

  void grantUserRole(String user, String[] roles) throws IOException;

  void revokeUserRole(String user, String[] roles) throws IOException;

  List<String> getUserRoles(String user);

  List<String> getRoleUsers(String role);

  List<String> getAllRoles();

  void getPrivileges(Schema schema, List<Object[]> res, String currentUser);

  void getPrivileges(VTable vtable, List<Object[]> res, String currentUser);

  void getPrivileges(List<Object[]> res, String currentUser);

  boolean isGranted(String user, Set<String> groups, int priv);

  boolean isGranted(String user, Set<String> groups, int priv, Schema schema);

  boolean isGranted(String user, Set<String> groups, int priv, VTable vtable, Set<String> columns);

  void clearUsersInAdminRole();

  void addUserInAdminRole(String user);

  /**
   * True when the driver checks the groups of a user too.
   */
  boolean handleGroup();
}
