package io.lornelix.admin.privilege;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.json.JsonObject;
import javax.json.JsonValue;
import javax.json.stream.JsonGenerator;

/**
 * The privileges given on a schema or on the whole warehouse, by user or role name (lower case).
 */
public class UserPrivileges {

  private static final String KEY = "privileges";

  private final Map<String, Privilege> privileges = new ConcurrentHashMap<>();

  /**
   * The live map, by user name.
   */
  public Map<String, Privilege> getPrivileges() {
    return privileges;
  }

  public Map<String, Privilege> getUserPrivileges() {
    return privileges;
  }

  /**
   * Every entry for an admin, otherwise only the user's own entry.
   */
  public Map<String, Privilege> getUserPrivileges(String user) {
    user = user.toLowerCase();
    if (PrivilegeEntryPoint.isAdmin(user)) {
      return privileges;
    }
    Privilege own = privileges.get(user);
    if (own == null) {
      return Collections.emptyMap();
    }
    Map<String, Privilege> res = new HashMap<>(1);
    res.put(user, own);
    return res;
  }

  public void grant(String user, int priv) {
    privileges.compute(user.toLowerCase(), (u, p) -> {
      Privilege q = p == null ? new Privilege() : p;
      q.add(priv);
      return q;
    });
  }

  public void revoke(String user, int priv) {
    user = user.toLowerCase();
    privileges.computeIfPresent(user, (u, p) -> {
      p.remove(priv);
      return p.bools == 0 ? null : p;
    });
  }

  public boolean isGranted(int priv, String user) {
    return user != null && isStriclyGranted(priv, user.toLowerCase());
  }

  /**
   * Only the entry of this exact name counts, without roles.
   */
  public boolean isStriclyGranted(int priv, String user) {
    Privilege p = privileges.get(user);
    return p != null && p.can(priv);
  }

  public static void saveUserPrivileges(JsonGenerator gene, Map<String, Privilege> privileges) {
    gene.writeStartArray(KEY);
    for (Map.Entry<String, Privilege> entry : privileges.entrySet()) {
      gene.writeStartObject();
      gene.write("user", entry.getKey());
      entry.getValue().save(gene);
      gene.writeEnd();
    }
    gene.writeEnd();
  }

  /**
   * Adds the entries saved under "privileges"; an object without them adds nothing.
   */
  public static void loadUserPrivileges(JsonObject object, Map<String, Privilege> privileges) {
    if (object == null || !object.containsKey(KEY) || object.isNull(KEY)) {
      return;
    }
    for (JsonValue v : object.getJsonArray(KEY)) {
      JsonObject o = v.asJsonObject();
      privileges.put(o.getString("user").toLowerCase(), new Privilege().load(o));
    }
  }
}
