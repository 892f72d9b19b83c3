package io.lornelix.admin.privilege;

/**
 * The privileges, each one bit. Table and schema privileges come first, then the warehouse ones,
 * whose names match the WebRoutePrivilege constants for the monitor's routes.
 */
public enum PrivilegeNames {

  SELECT(1),
  INSERT(2),
  DELETE(4),
  ALTER(8),
  GRANT(16),
  CREATE(32),
  DROP(64),
  CREATE_SCHEMA(128),
  MONITOR_QUERIES(256),
  MONITOR_DIAGNOSTIC(512),
  MONITOR_CONFIGURATION(1024);

  private final int value;

  PrivilegeNames(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  /**
   * The bit of a privilege name, in any case; 0 for an unknown name.
   */
  public static int getByName(String name) {
    for (PrivilegeNames p : values()) {
      if (p.name().equalsIgnoreCase(name)) {
        return p.value;
      }
    }
    return 0;
  }

  /**
   * The name of one privilege bit, or null.
   */
  public static String getName(int value) {
    for (PrivilegeNames p : values()) {
      if (p.value == value) {
        return p.name();
      }
    }
    return null;
  }
}
