/*
 * Keeps user names with salted PBKDF2 hashes of their passwords, loaded lazily from a properties
 * file in the warehouse, and checks logins against them. users() reads the file on its first call
 * and afterwards serves the in-memory map. createUser and dropUser change that map and call save,
 * which writes the file only on the primary master. Names are trimmed and lower-cased on creation,
 * lookup and drop, while authenticate only lower-cases. Every access to the map holds the class
 * lock.
 */
package io.lornelix.admin;

import io.lornelix.conf.WarehouseConfiguration;
import io.lornelix.file.IO;
import io.lornelix.server.Cluster;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.security.sasl.AuthenticationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The users who may log in, with a salted hash of their password. Every node keeps them in
 * memory; the primary master saves them in the warehouse (_users/users.properties).
 */
public class HiveAuthProvider {

  private static final Logger LOGGER = LogManager.getLogger(HiveAuthProvider.class);
  private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
  /**
   * Stored values keep no iteration count, so changing this makes every existing hash fail to
   * match.
   */
  private static final int ITERATIONS = 10_000;

  /**
   * Null until users() first loads it; maps a lower-cased name to "salt:hash", both Base64.
   */
  private static Map<String, String> users;

  /**
   * A user to create: its name and its password, in clear unless hashed.
   */
  public static class User {
    private final String name;
    private final String password;
    private final boolean hashed;

    public User(String name, String password, boolean hashed) {
      this.name = name;
      this.password = password;
      this.hashed = hashed;
    }

    public String getName() {
      return name;
    }

    public String getPassword() {
      return password;
    }

    public boolean isHashed() {
      return hashed;
    }
  }

  static String getStorePath() {
    return WarehouseConfiguration.getInstance().getPath("_users/users.properties");
  }

  private static synchronized Map<String, String> users() throws IOException {
    if (users == null) {
      Map<String, String> map = new TreeMap<>();
      String path = getStorePath();
      // A missing file gives an empty map, so no login succeeds until a user is created.
      if (IO.fileExists(path)) {
        Properties props = new Properties();
        try (InputStream in = IO.getInputStream(path)) {
          props.load(in);
        }
        props.stringPropertyNames().forEach(n -> map.put(n, props.getProperty(n)));
      }
      users = map;
    }
    return users;
  }

  private static void save() throws IOException {
    // Other nodes change only their in-memory map and write nothing.
    if (!Cluster.getInstance().getHost().isPrimaryMaster()) {
      return;
    }
    Properties props = new Properties();
    props.putAll(users);
    try (OutputStream out = IO.create(getStorePath())) {
      props.store(out, "users");
    }
  }

  public static synchronized void createUser(User user) throws IOException {
    String name = user.getName() == null ? "" : user.getName().trim().toLowerCase();
    if (name.isEmpty()) {
      throw new IOException("A user needs a name");
    }
    if (users().containsKey(name)) {
      throw new IOException("User " + name + " already exists");
    }
    String password = user.getPassword() == null ? "" : user.getPassword();
    // A hashed password is stored as given, so it must already be in the salt:hash form that
    // matches expects.
    users().put(name, user.isHashed() ? password : hash(password));
    save();
    LOGGER.info("User " + name + " created");
  }

  public static synchronized boolean exists(String userName) throws IOException {
    return users().containsKey(userName == null ? "" : userName.trim().toLowerCase());
  }

  public static synchronized void dropUser(String userName) throws IOException {
    String name = userName == null ? "" : userName.trim().toLowerCase();
    if (users().remove(name) == null) {
      throw new IOException("User " + name + " does not exist");
    }
    save();
    LOGGER.info("User " + name + " dropped");
  }

  /**
   * Throws unless the user exists with this password.
   */
  public static void authenticate(String user, String password) throws AuthenticationException {
    String stored;
    try {
      synchronized (HiveAuthProvider.class) {
        // The lock is held only for the lookup, so the slow key derivation in matches does not
        // block other logins.
        stored = user == null ? null : users().get(user.toLowerCase());
      }
    } catch (IOException e) {
      throw new AuthenticationException("Unable to read the users", e);
    }
    // An unknown user and a wrong password give the same message.
    if (stored == null || !matches(password == null ? "" : password, stored)) {
      throw new AuthenticationException("Invalid user or password");
    }
  }

  static String hash(String password) throws IOException {
    byte[] salt = new byte[16];
    // A fresh 16-byte salt for each hash, so two users with the same password store different
    // values.
    new SecureRandom().nextBytes(salt);
    Base64.Encoder enc = Base64.getEncoder();
    // Base64 salt, a colon, then the Base64 of the derived 256-bit key.
    return enc.encodeToString(salt) + ":" + enc.encodeToString(derive(password, salt));
  }

  static boolean matches(String password, String stored) {
    int p = stored.indexOf(':');
    // A value with no colon, or starting with one, never matches.
    if (p <= 0) {
      return false;
    }
    try {
      Base64.Decoder dec = Base64.getDecoder();
      byte[] expected = dec.decode(stored.substring(p + 1));
      // MessageDigest.isEqual compares the whole arrays without stopping at the first differing
      // byte.
      return MessageDigest.isEqual(expected, derive(password, dec.decode(stored.substring(0, p))));
    } catch (IllegalArgumentException | IOException e) {
      // Malformed Base64 or a failed derivation counts as a mismatch instead of an error.
      return false;
    }
  }

  private static byte[] derive(String password, byte[] salt) throws IOException {
    try {
      KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256);
      return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
    } catch (GeneralSecurityException e) {
      // A missing algorithm surfaces as IOException, which matches turns into false.
      throw new IOException(e);
    }
  }

}
