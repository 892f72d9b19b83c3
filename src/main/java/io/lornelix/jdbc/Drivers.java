package io.lornelix.jdbc;

import io.lornelix.tree.SQL;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The external databases, known by the scheme of their JDBC URL (jdbc:scheme:...).
 */
public enum Drivers {
    HIVE2("hive2"),
    H2("h2"),
    POSTGRESQL("postgresql"),
    SNOWFLAKE("snowflake"),
    BIGQUERY("bigquery"),
    ORACLE("oracle"),
    SQLSERVER("sqlserver"),
    REDSHIFT("redshift"),
    IMPALA("impala"),
    SAP_HANA("sap"),
    DENODO("vdb"),
    OTHER(null);

    private static final String MASK = "*****";
    private static final Pattern PASSWORD_PARAMETER = Pattern.compile("(?i)\\b(password|pwd)(\\s*=\\s*)([^;&'\"\\s)]+)");
    private static final Pattern USER_INFO = Pattern.compile("(?i)(jdbc:[^'\"\\s]*?(?://|:)[^/@:'\"\\s]+[:/])([^@/'\"\\s]+)(@)");
    private static final Pattern USER_PARAMETER = Pattern.compile("(?i)[?&;](user|username|uid)=([^;&]*)");
    private static final Pattern PASSWORD_VALUE = Pattern.compile("(?i)[?&;](password|pwd)=([^;&]*)");
    private static final Pattern ORACLE_USER = Pattern.compile("(?i)^jdbc:oracle:[a-z0-9]+:([^/@]+)/([^@]+)@");
    private static final Pattern URL_USER_INFO = Pattern.compile("(?i)^jdbc:[^/]*//([^:/@?;]+):([^@/?;]*)@");

    private final String scheme;

    Drivers(String scheme) {
        this.scheme = scheme;
    }

    /**
     * The database of a URL (or of its jdbc:scheme prefix), OTHER for a null URL or a scheme that
     * has no entry here.
     */
    public static Drivers find(String url) {
        if (url != null) {
            String lower = url.toLowerCase(Locale.ROOT);
            for (Drivers d : values()) {
                if (d.scheme != null && (lower.startsWith("jdbc:" + d.scheme + ":") || lower.equals("jdbc:" + d.scheme))) {
                    return d;
                }
            }
        }
        return OTHER;
    }

    /**
     * The connection of a URL, with the user and password that the URL carries (as parameters
     * user and password, or as user:password@ / user/password@).
     */
    public static JDBCConnect parse(String url, String driverVersion) {
        String user = null;
        String password = null;
        Matcher oracle = ORACLE_USER.matcher(url);
        if (oracle.find()) {
            user = oracle.group(1);
            password = oracle.group(2);
        } else {
            Matcher info = URL_USER_INFO.matcher(url);
            if (info.find()) {
                user = info.group(1);
                password = info.group(2);
            }
        }
        Matcher m = USER_PARAMETER.matcher(url);
        if (m.find()) {
            user = m.group(2);
        }
        m = PASSWORD_VALUE.matcher(url);
        if (m.find()) {
            password = m.group(2);
        }
        return new JDBCConnect(url, user, password, driverVersion);
    }

    /**
     * The text with the password of every JDBC URL or password parameter hidden.
     */
    public static String maskPassword(String s) {
        if (s == null) {
            return null;
        }
        String masked = PASSWORD_PARAMETER.matcher(s).replaceAll("$1$2" + MASK);
        return USER_INFO.matcher(masked).replaceAll("$1" + MASK + "$3");
    }

    /**
     * A statement holds a password when it names a JDBC URL.
     */
    public static boolean shouldMaskPassword(SQL sql) {
        String statement = sql == null ? null : sql.getStatement();
        return statement != null && statement.toLowerCase(Locale.ROOT).contains("jdbc:");
    }
}
