package io.lornelix.monitor.authentication;

import io.lornelix.admin.Auth;
import io.lornelix.conf.ConfSecurityOptions;
import io.lornelix.digest.Digest;

import java.security.GeneralSecurityException;

import javax.security.sasl.AuthenticationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import spark.Request;
import spark.Session;

/**
 * Who calls the monitor: the user logged in on the session, or the user of an API key sent as
 * "Authorization: Digest key". Authentication is on when hive-site.xml asks the SQL front end for
 * one (hive.server2.authentication other than NONE); logins are checked like there, by Auth.
 */
public class Authentication {

	private static final Logger LOGGER = LogManager.getLogger(Authentication.class);
	public static final String SESSION_USER = "user";
	static final String AUTHENTICATION_KEY = "hive.server2.authentication";
	private static final String DIGEST = "Digest ";

	private final boolean on;
	private final Auth auth = new Auth();

	public Authentication() {
		Configuration conf = new Configuration(false);
		conf.addResource("hive-site.xml");
		String mode = conf.getTrimmed(AUTHENTICATION_KEY, "NONE");
		this.on = !"NONE".equalsIgnoreCase(mode) && !"NOSASL".equalsIgnoreCase(mode);
	}

	public boolean isOn() {
		return on;
	}

	/**
	 * Checks the password and keeps the user on the session.
	 */
	public String login(Request req, String user, String password) throws AuthenticationException {
		if (StringUtils.isEmpty(user)) {
			throw new AuthenticationException("A user is expected");
		}
		auth.authenticate(user, password);
		logout(req);
		req.session(true).attribute(SESSION_USER, user);
		LOGGER.info("Monitor login of " + user);
		return user;
	}

	public void logout(Request req) {
		Session session = req.session(false);
		if (session != null) {
			session.invalidate();
		}
	}

	/**
	 * @return the user of the request, or null when it is neither logged in nor carries a valid
	 *         API key
	 */
	public String getUser(Request req) {
		String header = req.headers("Authorization");
		if (header != null && header.startsWith(DIGEST)) {
			return checkApiKey(header.substring(DIGEST.length()));
		}
		Session session = req.session(false);
		return session == null ? null : session.attribute(SESSION_USER);
	}

	static String checkApiKey(String key) {
		String secret = ConfSecurityOptions.MONITOR_API_KEY.getString();
		if (StringUtils.isEmpty(secret)) {
			return null;
		}
		try {
			return Digest.verify(key, secret);
		} catch (GeneralSecurityException e) {
			LOGGER.warn("Unable to check an API key", e);
			return null;
		}
	}
}
