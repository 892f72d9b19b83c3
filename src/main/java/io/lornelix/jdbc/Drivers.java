package io.lornelix.jdbc;

import io.lornelix.tree.SQL;
import io.lornelix.util.JsonHelper;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The external databases, known by the scheme of their JDBC URL (jdbc:scheme:...). The database
 * that connections of a scheme really go to is a setting: the "connect_url" of its entry in
 * supported_dbs.json, when it has one (a database that can't be had, served by H2 in its
 * compatibility mode or by PostgreSQL).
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

    private static final Logger LOGGER = LogManager.getLogger(Drivers.class);
    private static final String SUPPORTED_DBS = "supported_dbs.json";
    private static final String MASK = "*****";
    private static final Pattern PASSWORD_PARAMETER = Pattern.compile("(?i)\\b(password|pwd)(\\s*=\\s*)([^;&'\"\\s)]+)");
    private static final Pattern USER_INFO = Pattern.compile("(?i)(jdbc:[^'\"\\s]*?(?://|:)[^/@:'\"\\s]+[:/])([^@/'\"\\s]+)(@)");
    private static final Pattern USER_PARAMETER = Pattern.compile("(?i)[?&;](user|username|uid)=([^;&]*)");
    private static final Pattern PASSWORD_VALUE = Pattern.compile("(?i)[?&;](password|pwd)=([^;&]*)");
    private static final Pattern ORACLE_USER = Pattern.compile("(?i)^jdbc:oracle:[a-z0-9]+:([^/@]+)/([^@]+)@");

    private static volatile Map<String, String> connectUrls;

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

    /**
     * The URL that connections for this URL are opened on: the connect_url of its scheme in
     * supported_dbs.json, or the URL itself.
     */
    public static String connectUrl(String url) {
        if (url == null || !url.regionMatches(true, 0, "jdbc:", 0, 5)) {
            return url;
        }
        int cut = url.indexOf(':', 5);
        if (cut < 0) {
            return url;
        }
        String target = getConnectUrls().get(url.substring(5, cut).toLowerCase(Locale.ROOT));
        return target != null ? target : url;
    }

    private static Map<String, String> getConnectUrls() {
        Map<String, String> urls = connectUrls;
        if (urls == null) {
            urls = readConnectUrls();
            connectUrls = urls;
        }
        return urls;
    }

    private static Map<String, String> readConnectUrls() {
        Map<String, String> urls = new HashMap<>();
        try (InputStream in = Drivers.class.getClassLoader().getResourceAsStream(SUPPORTED_DBS)) {
            if (in == null) {
                return Collections.emptyMap();
            }
            try (JsonReader reader = JsonHelper.createReader(in)) {
                for (JsonValue v : reader.readObject().getJsonArray("supported_dbs")) {
                    JsonObject db = v.asJsonObject();
                    String target = db.getString("connect_url", null);
                    if (target != null && !target.isEmpty()) {
                        String name = db.getString("name");
                        String scheme = db.getString("scheme", name).toLowerCase(Locale.ROOT);
                        urls.put(scheme, target);
                        LOGGER.info("Connections to jdbc:" + scheme + " go to " + maskPassword(target));
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Unable to read the connections of " + SUPPORTED_DBS, e);
        }
        return urls;
    }
}
