package io.lornelix.jdbc;

import io.lornelix.conf.ConfPreviewOptions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Opens the connections to external databases, through DriverManager, on their URL. With
 * debug.use.jdbc.pool, a closed connection goes back to a pool (one per URL and user) and is handed
 * out again instead of a new one.
 */
public final class JDBCConnectionPools {

    private static final Logger LOGGER = LogManager.getLogger(JDBCConnectionPools.class);
    private static final JDBCConnectionPools INSTANCE = new JDBCConnectionPools();
    private static final int VALIDATION_TIMEOUT_SECONDS = 5;

    private final Map<String, Deque<Connection>> idle = new HashMap<>();

    private JDBCConnectionPools() {
    }

    public static JDBCConnectionPools getInstance() {
        return INSTANCE;
    }

    /**
     * A connection with the user and password that the URL carries.
     */
    public Connection getOrCreate(String url) throws SQLException {
        JDBCConnect connect = Drivers.parse(url, null);
        return getOrCreate(url, connect.getUser(), connect.getPassword());
    }

    public Connection getOrCreate(String url, String user, String password) throws SQLException {
        if (!ConfPreviewOptions.USE_JDBC_POOL.getBoolean()) {
            return open(url, user, password);
        }
        String key = url + '\u0000' + (user == null ? "" : user);
        Connection c;
        while ((c = poll(key)) != null) {
            if (c.isValid(VALIDATION_TIMEOUT_SECONDS)) {
                return pooled(key, c);
            }
            closeQuietly(c);
        }
        return pooled(key, open(url, user, password));
    }

    private static Connection open(String url, String user, String password) throws SQLException {
        if (user == null && password == null) {
            return DriverManager.getConnection(url);
        }
        Properties props = new Properties();
        if (user != null) {
            props.put("user", user);
        }
        if (password != null) {
            props.put("password", password);
        }
        return DriverManager.getConnection(url, props);
    }

    private synchronized Connection poll(String key) {
        Deque<Connection> d = idle.get(key);
        return d == null ? null : d.pollFirst();
    }

    private synchronized void release(String key, Connection c) {
        idle.computeIfAbsent(key, k -> new ArrayDeque<>()).addFirst(c);
    }

    /**
     * The connection whose close gives it back to the pool (or closes it when it is broken or in a
     * transaction).
     */
    private Connection pooled(String key, Connection c) {
        AtomicBoolean closed = new AtomicBoolean();
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class},
                (proxy, method, args) -> {
                    if ("close".equals(method.getName()) && method.getParameterCount() == 0) {
                        if (!closed.getAndSet(true) && !c.isClosed()) {
                            if (c.getAutoCommit()) {
                                release(key, c);
                            } else {
                                closeQuietly(c);
                            }
                        }
                        return null;
                    }
                    if (closed.get() && method.getDeclaringClass() != Object.class) {
                        if ("isClosed".equals(method.getName())) {
                            return true;
                        }
                        if ("isValid".equals(method.getName())) {
                            return false;
                        }
                        throw new SQLException("Connection is closed");
                    }
                    try {
                        return method.invoke(c, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    private static void closeQuietly(Connection c) {
        try {
            c.close();
        } catch (SQLException e) {
            LOGGER.debug("Fail closing connection", e);
        }
    }
}
