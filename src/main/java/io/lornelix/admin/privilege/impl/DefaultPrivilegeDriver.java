/*
 * Keeps each user's role list in static concurrent maps, filled once at class load from one file
 * per user under ROLES_DIR, with one prefixed role name per line. Grant and revoke change a user's
 * list while holding that list's lock, then rewrite the user's file, but only on the primary
 * master host. The isGranted checks try the user's own grant first and then the roles, and isAdmin
 * combines configuration, limited status and the admin-role map. The listing methods turn
 * name-to-Privilege maps into rows of name, USER or ROLE, privilege name and, for tables, column
 * names.
 */
package io.lornelix.admin.privilege.impl;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import io.lornelix.Schema;
import io.lornelix.VTable;
import io.lornelix.admin.privilege.Privilege;
import io.lornelix.admin.privilege.PrivilegeEntryPoint;
import io.lornelix.admin.privilege.api.PrivilegeAPI;
import io.lornelix.conf.UserPrivilegeConfiguration;
import io.lornelix.conf.WarehouseConfiguration;
import io.lornelix.file.IO;
import io.lornelix.server.Cluster;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultPrivilegeDriver implements PrivilegeAPI {

  private static final Logger LOGGER = LogManager.getLogger(DefaultPrivilegeDriver.class);

  /**
   * Roles are stored with this prefix, both in USER_ROLES and in privilege maps, and the prefix is
   * stripped before role names are shown to callers.
   */
  public static final String ROLE_PRIVILEGE_PREFIX = "role_";

  private static final String PUBLIC = "public";
  private static final String ROLE_PUBLIC = ROLE_PRIVILEGE_PREFIX + PUBLIC;
  private static final String ADMIN = "admin";
  private static final String ROLE_ADMIN = ROLE_PRIVILEGE_PREFIX + ADMIN;

  /*
   * Maintain state of Admins..
   */
  static final Map<String, String> USERS_ADMIN_ROLE = new ConcurrentHashMap<>();
  /**
   * Each role list also serves as the lock for grant, revoke and getRoleUsers on that user. Keys
   * come from grant in lower case, but from file names as they appear on disk when loaded at
   * startup.
   */
  static final Map<String, ArrayList<String>> USER_ROLES =
      new ConcurrentHashMap<>();
  static final String ROLES_DIR = WarehouseConfiguration.getInstance().getPath("_roles/users");

  static {
    // A failure while listing the directory is logged and leaves the maps as far as they were
    // filled. A failure reading one file skips only that user.
    try {
      if (IO.fileExists(ROLES_DIR)) {
        for (IO.FileSpec fileSpec : IO.listFiles(ROLES_DIR, IO.Listing.FILES)) {
          String user = fileSpec.getName();
          try {
            ArrayList<String> roles = new ArrayList<>();
            try (BufferedReader in = new BufferedReader(
                new InputStreamReader(IO.getInputStream(ROLES_DIR + "/" + user), StandardCharsets.UTF_8))
            ) {
              // Each line is a stored role such as "role_analyst", and a line matching
              // "role_admin" in any case also marks the user as admin.
              String line = in.readLine();
              while (line != null) {
                roles.add(line);
                if (line.equalsIgnoreCase(ROLE_ADMIN)) {
                  // The key is lower-cased for lookups, and the value keeps the spelling from the
                  // file name.
                  USERS_ADMIN_ROLE.put(user.toLowerCase(), user);
                }
                line = in.readLine();
              }
            }
            USER_ROLES.put(user, roles);
          } catch (Exception e) {
            LOGGER.error("Faild reading roles for user " + user, e);
          }
        }
      }
    } catch (Exception e) {
      LOGGER.error("Faild reading roles.", e);
    }
  }

  @Override
  public boolean isAdmin(String user) {

    // With no users configured in the admin role, every user counts as admin, and this check comes
    // before the limited check.
    if (UserPrivilegeConfiguration.usersInAdminRole().isEmpty()) {
      return true;
    }
    user = user.toLowerCase();
    // Limited users are refused even when they hold the admin role.
    if (isLimited(user)) {
      return false;
    }
    if (USERS_ADMIN_ROLE.containsKey(user)) {
      return true;

    }

    return UserPrivilegeConfiguration.isUserAdmin(user);
  }

  @Override
  public void grantUserRole(String user, String[] roles) throws IOException {
    // computeIfAbsent creates and registers the list in one step, so two concurrent grants for a
    // new user end up locking the same list.
    ArrayList<String> userRoles = USER_ROLES.computeIfAbsent(user.toLowerCase(), k -> new ArrayList<>());
    synchronized (userRoles) {
      for (String role : roles) {
        // For example, role "analyst" becomes "role_analyst" and is skipped if already present.
        // The admin test ignores case, so "ADMIN" also marks the user as admin.
        String current = ROLE_PRIVILEGE_PREFIX + role;
        if (!userRoles.contains(current)) {
          if (current.equalsIgnoreCase(ROLE_ADMIN)) {
            USERS_ADMIN_ROLE.put(user.toLowerCase(), user);
          }
          userRoles.add(current);
        }
      }
      // Saving happens inside the lock so the file reflects the list just built. If it throws, the
      // in-memory change has already been made.
      saveUserRoles(user, userRoles);
    }
  }

  @Override
  public void revokeUserRole(String user, String[] roles) throws IOException {
    // get is used here, not computeIfAbsent, so revoking roles from an unknown user creates no
    // entry and writes no file.
    ArrayList<String> userRoles = USER_ROLES.get(user.toLowerCase());
    if (userRoles == null) {
      return;
    }
    synchronized (userRoles) {
      for (String role : roles) {
        String current = ROLE_PRIVILEGE_PREFIX + role;
        // Removal from the list needs an exact case match, while the admin flag is cleared for any
        // case of "admin".
        userRoles.remove(current);
        if (current.equalsIgnoreCase(ROLE_ADMIN)) {
          USERS_ADMIN_ROLE.remove(user.toLowerCase());
        }
      }
      saveUserRoles(user, userRoles);
    }
  }

  @Override
  public List<String> getUserRoles(String user) {
    // Each stored role has its prefix removed, so "role_analyst" becomes "analyst". "public" is
    // appended for every user, including users with no stored roles.
    ArrayList<String> res = new ArrayList<>();
    ArrayList<String> userRoles = USER_ROLES.get(user.toLowerCase());
    if (userRoles != null) {
      for (String role : userRoles) {
        res.add(role.substring(ROLE_PRIVILEGE_PREFIX.length()));
      }
    }
    res.add(PUBLIC);
    return res;
  }

  @Override
  public List<String> getRoleUsers(String role) {
    // The HashSet drops duplicate users, and each list is read under its own lock.
    HashSet<String> users = new HashSet<>();
    for (Map.Entry<String, ArrayList<String>> entry : USER_ROLES.entrySet()) {
      synchronized (entry.getValue()) {
        if (entry.getValue().contains(ROLE_PRIVILEGE_PREFIX + role)) {
          users.add(entry.getKey());
        }
      }
    }
    return new ArrayList<>(users);
  }

  @Override
  public List<String> getAllRoles() {
    HashSet<String> roleNames = new HashSet<>();
    HashMap<String,String> rolesByName = new HashMap<>();
    // Keying by the stripped name merges entries that many users share. "public" and "admin" are
    // listed even when no user holds them.
    for (Map.Entry<String, ArrayList<String>> entry : USER_ROLES.entrySet()) {
      for(String role: entry.getValue()){
        rolesByName.put(role.substring(ROLE_PRIVILEGE_PREFIX.length()),role);
      }
    }
    roleNames.add(PUBLIC);
    roleNames.add(ADMIN);
    for(String role:rolesByName.keySet()){
      roleNames.add(role);
    }
    return new ArrayList<>(roleNames);
  }

  @Override
  public boolean isLimited(String user) {
    return UserPrivilegeConfiguration.isUserLimited(user);
  }

  /**
   * A non-null schema gives three-value rows. A null schema means a table listing, and each row
   * then gets a fourth value with column names.
   */
  public void getPrivilegesByTableOrSchema(final Schema schema, final VTable vtable,
      final List<Object[]> res, final Map<String, Privilege> privilegesByUser) {
    Set<Integer> columnsRights = Collections.emptySet();
    if (privilegesByUser.isEmpty()) {
      return;
    }
    for (Map.Entry<String, Privilege> entry : privilegesByUser.entrySet()) {
      Privilege priv = entry.getValue();
      String name = entry.getKey();
      String type="USER";
      // A key such as "role_analyst" gives the row name "analyst" with type ROLE, and any other
      // key is reported as a USER.
      if(name.startsWith(ROLE_PRIVILEGE_PREFIX)) {
        type="ROLE";
        name = name.substring(ROLE_PRIVILEGE_PREFIX.length());
      }
      // One row is added for each entry in PRIVILEGES that this Privilege allows with an empty
      // column set.
      for (int privilegeEntry : PrivilegeEntryPoint.PRIVILEGES) {
        if (priv.can(privilegeEntry, columnsRights)) {
          List<Object> row = Lists.newArrayList(
              new Object[]{
                  name,
                  type,
                  PrivilegeEntryPoint
                      .getPrivilegeName(privilegeEntry)
              }
          );
          if (schema == null) {
            String columns = getColumnsName(vtable, priv, privilegeEntry);
            row.add(columns);

          }
          res.add(row.toArray());
        }
      }
    }
  }

  public void getPrivileges(final List<Object[]> res,
      final Map<String, Privilege> privilegesByUser) {
    // Same flattening as the table and schema listing, but over WH_PRIVILEGES and with no column
    // value.
    for (Map.Entry<String, Privilege> entry : privilegesByUser.entrySet()) {
      Privilege priv = entry.getValue();
      String name = entry.getKey();
      String type="USER";
      if(name.startsWith(ROLE_PRIVILEGE_PREFIX)) {
        type="ROLE";
        name = name.substring(ROLE_PRIVILEGE_PREFIX.length());
      }
      for (int privilegeEntry : PrivilegeEntryPoint.WH_PRIVILEGES) {
        if (priv.can(privilegeEntry)) {
          List<Object> row = Lists.newArrayList(
              new Object[]{
                  name,
                  type,
                  PrivilegeEntryPoint
                      .getPrivilegeName(privilegeEntry)
              }
          );
          res.add(row.toArray());
        }
      }
    }
  }

  @Override
  public void getPrivileges(Schema schema, List<Object[]> res,
      final String currentUser) {

    // currentUser is not used here, so every entry on the schema is listed.
    Map<String, Privilege> privilegesByUser = schema.getPrivileges().getUserPrivileges();
    getPrivilegesByTableOrSchema(schema, null, res, privilegesByUser);
  }

  @Override
  public void getPrivileges(VTable vtable, List<Object[]> res, String currentUser) {
    currentUser = currentUser.toLowerCase();
    // The map is narrowed by getPrivilegesByUser, so a user who is neither admin nor allowed
    // privilege 16 sees only their own entry.
    Map<String, Privilege> privilegesByUser = getPrivilegesByUser(vtable, currentUser);
    getPrivilegesByTableOrSchema(null, vtable, res, privilegesByUser);
  }

  @Override
  public void getPrivileges(List<Object[]> res, String currentUser) {
    currentUser = currentUser.toLowerCase();
    Map<String, Privilege> privilegesByUser = Cluster.getInstance().getHost().getPrivileges()
        .getUserPrivileges(currentUser);
    getPrivileges(res, privilegesByUser);
  }

  @Override
  public boolean isGranted(String user, Set<String> groups, int priv) {
    user = user.toLowerCase();
    // The user's own strict grant is checked first, then each of the user's roles. The public role
    // is not consulted at this level.
    if(Cluster.getInstance().getHost().getPrivileges().isStriclyGranted(priv, user)){
      return true;
    }
    List<String> roles=USER_ROLES.get(user);
    if(roles==null){
      return false;
    }
    return roles.stream().filter(r-> Cluster.getInstance().getHost().getPrivileges().isStriclyGranted(priv,r)).findAny().isPresent();

  }

  @Override
  public boolean isGranted(String user, Set<String> groups, int priv, Schema schema) {
    user = user.toLowerCase();
    // The checks run in this order: the user's direct schema grant, then any table grant when priv
    // is 1, then the public role, then each of the user's roles.
    boolean granted = schema.getPrivileges().isGranted(priv, user);
    if (granted) {
      return true;
    }

    if (priv == 1) {
      for (VTable t:schema.getTables()){
        // Each table is checked with an empty column set, and the first table that grants the
        // privilege ends the search.
        if (isGranted(user, groups, priv, t, new HashSet<>())){
          return true;
        }
      }
    }
    if(schema.getPrivileges().isGranted(priv,ROLE_PUBLIC)){
      return true;
    }
    ArrayList<String> roles = USER_ROLES.get(user);
    if(roles==null){
      return false;
    }
    for(String role: roles){
      if(schema.getPrivileges().isGranted(priv,role)){
        return true;
      }
    }

    return false;
  }

  @Override
  public boolean isGranted(String user, Set<String> groups, int priv, VTable vtable,
      Set<String> columns) {
    user = user.toLowerCase();
    if (vtable.isGranted(user, priv, columns)) {
      return true;
    }
    // Public grants count only when the table has an explicit entry under "role_public".
    if (vtable.isGranted(ROLE_PUBLIC, priv, columns) && vtable.userPrivileges.containsKey(ROLE_PUBLIC)) {
      return true;
    }
    ArrayList<String> roles = USER_ROLES.get(user);
    if(roles==null){
      return false;
    }
    for(String role: roles){
      if(vtable.isGranted(role,priv,columns)){
        return true;
      }
    }

    return false;
  }


  /**
   * Admins, and users whose own entry allows privilege 16, get the table's whole map. Other users
   * get a one-entry map with their own privilege, or an empty map if they have none.
   */
  private Map<String, Privilege> getPrivilegesByUser(VTable vtable, String currentUser) {
    currentUser = currentUser.toLowerCase();
    final Map<String, Privilege> res;

    Privilege currentUserPrivilege = vtable.userPrivileges.get(currentUser);
    if (isAdmin(currentUser)) {
      return vtable.userPrivileges;
    }

    if (currentUserPrivilege != null && currentUserPrivilege
        .can(16, Collections.emptySet())) {
      return vtable.userPrivileges;
    }

    /*
     * Return only the privileges the current user has.
     */
    if (currentUserPrivilege == null) {
      // With an empty map, getPrivilegesByTableOrSchema adds no rows.
      return Collections.EMPTY_MAP;
    }
    res = new HashMap<>(1);
    res.put(currentUser, currentUserPrivilege);
    return res;
  }

  /**
   *
   * @return true if this host is the master and primary
   */
  public boolean shouldSave() {
    // Only the primary master writes role files, so other hosts change only their in-memory maps.
    return Cluster.getInstance().getHost().isPrimaryMaster();
  }

  private void saveUserRoles(String user, ArrayList<String> roles) throws IOException{
    user = user.toLowerCase();
    if (shouldSave()) {

      // The name is validated before any file access, and "Bob" is written to the file "bob".
      String path = ROLES_DIR + "/" + roleFileName(user);
      // An empty list deletes an existing file. When the list is empty and no file exists, the
      // else branch creates an empty file.
      if (roles.isEmpty() && IO.fileExists(path)) {
        IO.delete(path);
      } else {
        try (DataOutputStream out = IO.create(path)) {
          for(String r:roles){
            // Roles are written one per line in UTF-8, the same format the static loader reads
            // back.
            out.write((r+'\n').getBytes(StandardCharsets.UTF_8));
          }
        }
      }
    }
  }

  private static String roleFileName(String user) throws IOException {
    // Empty names, "." and "..", and names containing a slash, backslash or NUL are rejected,
    // which keeps the path a single entry inside ROLES_DIR.
    if (user.isEmpty() || user.equals(".") || user.equals("..")
        || user.indexOf('/') >= 0 || user.indexOf('\\') >= 0 || user.indexOf('\0') >= 0) {
      throw new IOException("Invalid user name for roles file: " + user);
    }
    return user;
  }

  private String getColumnsName(VTable vtable, Privilege privilege, int priv) {
    Set<String> columnsName =
        vtable.getColumnsNameFromPosition(privilege.fields.get(priv));
    return Joiner.on(',').join(columnsName);
  }

  /**
   * Clear current user roles and users with admin role.
   */
  @Override
  public void clearUsersInAdminRole() {
    // Only memory is cleared. Role files stay on disk and are read again only by the static
    // loader.
    USER_ROLES.clear();
    USERS_ADMIN_ROLE.clear();
  }

  /**
   * Adds user to the admin role.
   *
   * @param user
   */
  @Override
  public void addUserInAdminRole(String user) {
    // The user is recorded in memory only and is not written to any role file.
    USERS_ADMIN_ROLE.put(user.toLowerCase(),user);
  }

  @Override
  public boolean handleGroup() {
    // Returning false means the groups argument of the isGranted methods plays no part in their
    // results.
    return false;
  }
}
