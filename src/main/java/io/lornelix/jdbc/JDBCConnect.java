package io.lornelix.jdbc;

/**
 * How to reach an external database: URL, user, password and the driver version (null for the
 * driver on the classpath). Empty values count as none.
 */
public class JDBCConnect {

    private final String url;
    private final String user;
    private final String password;
    private final String driverVersion;

    public JDBCConnect(String url, String user, String password, String driverVersion) {
        this.url = url;
        this.user = emptyToNull(user);
        this.password = emptyToNull(password);
        this.driverVersion = emptyToNull(driverVersion);
    }

    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getDriverVersion() {
        return driverVersion;
    }

    @Override
    public String toString() {
        return Drivers.maskPassword(url);
    }
}
