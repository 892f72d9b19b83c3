package io.lornelix.conf;

import io.lornelix.server.net.NetworkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Applies the dynamic options of lornelix.conf while the node runs.
 */
public final class ConfigurationService {

    private static final Logger LOGGER = LogManager.getLogger(ConfigurationService.class);

    private ConfigurationService() {
    }

    /**
     * Reads lornelix.conf again and gives each dynamic option whose value changed its new value,
     * through its setter. Static options keep the value read at start.
     *
     * @return the keys of the options changed
     */
    public static synchronized List<String> reloadDynamicOptions() {
        List<String> changed = new ArrayList<>();
        Properties before = ConfigurationProperties.getProperties();
        Map<ConfOption, String> kept = new HashMap<>();
        for (ConfOption option : ConfOptions.getAll()) {
            if (!ConfOptions.isDynamic(option)) {
                kept.put(option, option.getString(before));
            }
        }
        Properties after = ConfigurationProperties.reload();
        for (ConfOption option : ConfOptions.getAll()) {
            if (!ConfOptions.isDynamic(option)) {
                String value = kept.get(option);
                if (value != null && !value.equals(option.getString(after))) {
                    LOGGER.warn("Option '" + option.getKey() + "' is not dynamic: its new value applies after a restart.");
                    option.setOverride(value);
                }
                continue;
            }
            String oldValue = before.getProperty(option.getKey());
            String newValue = after.getProperty(option.getKey());
            if (Objects.equals(oldValue, newValue)) {
                continue;
            }
            try {
                Object defaultValue = option.getDefaultValue();
                if (newValue == null && (defaultValue == null || defaultValue instanceof ConfOption)) {
                    option.clearOverride();
                } else if (newValue == null) {
                    option.updateValue(defaultValue.toString());
                } else {
                    option.updateValue(newValue.trim());
                }
                changed.add(option.getKey());
            } catch (RuntimeException e) {
                LOGGER.error("Fail reloading option '" + option.getKey() + "'.", e);
            }
        }
        LOGGER.info("Configuration reloaded, options changed: " + changed);
        return changed;
    }

    /**
     * Run when the master is created: the dynamic options take the values lornelix.conf has now.
     */
    public static void reloadExtendedOptions() {
        reloadDynamicOptions();
    }

    /**
     * Reloads the dynamic options on this node, then asks every other node to do the same.
     */
    public static void reloadDynamicOptionsAndBroadcast() {
        reloadDynamicOptions();
        NetworkManager.instance().broadcastReloadConfiguration();
    }
}
