/*
 * Entry point to all options. getAll initializes each listed conf class, which builds its static
 * option fields, and then returns a snapshot of the registry. get and dumpAtStartup call getAll
 * first, so they also see options of classes that nothing has touched yet.
 */
package io.lornelix.conf;

import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Access to all the options of the conf classes.
 */
public final class ConfOptions {

    private static final Logger LOGGER = LogManager.getLogger(ConfOptions.class);

    /**
     * Classes initialize in this order on the first getAll, and DumpTemplate walks the same array;
     * a conf class left out is neither loaded here nor written to the template.
     */
    static final Class<?>[] OPTION_CLASSES = new Class<?>[] { ConfAnalyserOptions.class, ConfBaseOptions.class,
            ConfDatavizOptions.class, ConfHistoryOptions.class, ConfJdbcOptions.class, ConfLimitOptions.class,
            ConfMonitoringOptions.class, ConfNetworkOptions.class, ConfOtherOptions.class, ConfPreviewOptions.class,
            ConfQueryOptions.class, ConfSecurityOptions.class, ConfSpillOptions.class, ConfStorageOptions.class,
            ConfWebOptions.class, ConfYarnOptions.class, WarehouseConfiguration.class, DriversConfiguration.class };

    private ConfOptions() {
    }

    /**
     * Loads every conf class, so that all their options are registered.
     */
    public static Collection<ConfOption> getAll() {
        for (Class<?> clazz : OPTION_CLASSES) {
            try {
                // With initialize set to true this runs the static initializer once; later calls
                // find the class already initialized and do nothing more.
                Class.forName(clazz.getName(), true, clazz.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return ConfOptionStore.getOptions();
    }

    /**
     * The option of this key, or null when no conf class declares it.
     */
    public static ConfOption get(String key) {
        // Loads every conf class before the lookup, so a key declared in a class not yet
        // initialized is still found.
        getAll();
        return ConfOptionStore.getOption(key);
    }

    public static boolean isDynamic(ConfOption option) {
        return ConfOptionStore.isDynamic(option);
    }

    public static void dumpAtStartup() {
        for (ConfOption option : getAll()) {
            if (option.printAtStartup()) {
                // Options flagged no-value-in-show-config, such as the secret keys, print five
                // asterisks instead of their value.
                LOGGER.info("***** " + option.getKey() + " = " + (option.isNoValueInShowConfig() ? "*****" : option.buildDisplayValue()));
            }
        }
    }
}
