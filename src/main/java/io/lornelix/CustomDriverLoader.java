package io.lornelix;

import io.lornelix.conf.DriversConfiguration;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads the JDBC drivers of a given version from the jars of its sub-directory of
 * jdbc.drivers.path, apart from the drivers of the classpath.
 */
final class CustomDriverLoader {

    private static final Map<String, ClassLoader> LOADERS = new ConcurrentHashMap<>();

    private CustomDriverLoader() {
    }

    /**
     * @return a driver of that version accepting the url.
     * @throws SQLException when the version has no jar or no driver for the url.
     */
    static Driver getDriver(String url, String driverVersion) throws SQLException {
        ClassLoader loader = LOADERS.computeIfAbsent(driverVersion, CustomDriverLoader::createLoader);
        if (loader == null) {
            throw new SQLException("No driver jar found for version " + driverVersion + " in "
                + new File(DriversConfiguration.DRIVERS_PATH.getString(), driverVersion));
        }
        for (Driver driver : ServiceLoader.load(Driver.class, loader)) {
            if (driver.getClass().getClassLoader() == loader && driver.acceptsURL(url)) {
                return driver;
            }
        }
        throw new SQLException("No driver of version " + driverVersion + " accepts " + url);
    }

    private static ClassLoader createLoader(String driverVersion) {
        File[] jars = new File(DriversConfiguration.DRIVERS_PATH.getString(), driverVersion)
            .listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null || jars.length == 0) {
            return null;
        }
        List<URL> urls = new ArrayList<>();
        for (File jar : jars) {
            try {
                urls.add(jar.toURI().toURL());
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(jar.toString(), e);
            }
        }
        // Only the platform classes are shared, so the jars' classes win over those of the classpath
        return new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
    }
}
