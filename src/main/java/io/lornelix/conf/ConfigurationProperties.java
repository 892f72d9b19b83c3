/*
 * Holds the properties of lornelix.conf, read from the classpath and cached. getProperties loads
 * them on first use and reload replaces the cache. load never throws: a missing or unreadable file
 * gives empty properties.
 */
package io.lornelix.conf;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The properties of lornelix.conf, read from the classpath (the conf directory).
 */
public final class ConfigurationProperties {

    private static final Logger LOGGER = LogManager.getLogger(ConfigurationProperties.class);

    public static final String FILE_NAME = "lornelix.conf";

    /**
     * volatile lets the unlocked read in getProperties see a fully built Properties object that
     * another thread published.
     */
    private static volatile Properties properties;

    private ConfigurationProperties() {
    }

    public static Properties getProperties() {
        // Double-checked locking: the local copy reads the volatile field only once, and the null
        // test under the lock stops two threads from both loading.
        Properties props = properties;
        if (props == null) {
            synchronized (ConfigurationProperties.class) {
                if (properties == null) {
                    properties = load();
                }
                props = properties;
            }
        }
        return props;
    }

    /**
     * Reads lornelix.conf again and makes it the current properties.
     */
    public static synchronized Properties reload() {
        // Takes the same class lock as getProperties, so a reload and a first load never overlap;
        // callers already holding the old object keep using it.
        properties = load();
        return properties;
    }

    static Properties load() {
        Properties props = new Properties();
        try (InputStream in = ConfigurationProperties.class.getClassLoader().getResourceAsStream(FILE_NAME)) {
            if (in == null) {
                LOGGER.warn("No " + FILE_NAME + " found in classpath, using default values.");
            } else {
                try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    props.load(reader);
                }
            }
        } catch (IOException e) {
            // Entries read before the error stay in props, so a partial read is returned instead
            // of nothing.
            LOGGER.error("Unable to read " + FILE_NAME, e);
        }
        return props;
    }
}
