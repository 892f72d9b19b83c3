package io.lornelix.hive;

import javax.security.sasl.AuthenticationException;

/**
 * Checks a user's password for the SQL front end when it asks for a login.
 */
public interface IAuthentication {

    void authenticate(String user, String password) throws AuthenticationException;
}
