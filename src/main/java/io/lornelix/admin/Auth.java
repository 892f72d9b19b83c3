package io.lornelix.admin;

import io.lornelix.hive.IAuthentication;

import javax.security.sasl.AuthenticationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Checks a user and password against the users of HiveAuthProvider, for the SQL front end, the
 * monitor and the "--*AUTH*user:password" first line of a statement.
 */
public class Auth implements IAuthentication {

  private static final Logger LOGGER = LogManager.getLogger(Auth.class);
  public static final String KO = "_KO_:";

  @Override
  public void authenticate(String user, String password) throws AuthenticationException {
    HiveAuthProvider.authenticate(user, password);
  }

  /**
   * @param credentials "user:password"
   * @return the user once logged in, otherwise "_KO_:" and the reason
   */
  public static String loginUser(String credentials) {
    int p = credentials == null ? -1 : credentials.indexOf(':');
    if (p <= 0) {
      return KO + "Credentials are expected as user:password";
    }
    String user = credentials.substring(0, p).trim();
    try {
      HiveAuthProvider.authenticate(user, credentials.substring(p + 1));
      return user;
    } catch (AuthenticationException e) {
      LOGGER.warn("Login refused for " + user);
      return KO + e.getMessage();
    }
  }
}
