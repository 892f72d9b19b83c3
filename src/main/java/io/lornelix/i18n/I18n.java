package io.lornelix.i18n;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Captions of the messages shown to users, from the resource bundle i18n/messages (a
 * messages.properties on the class path). Captions with arguments are printf patterns.
 */
public final class I18n {

    private static final Logger LOGGER = LogManager.getLogger(I18n.class);

    public static final String BUNDLE = "i18n.messages";

    private static volatile ResourceBundle bundle;

    private I18n() {}

    private static ResourceBundle getBundle() {
        ResourceBundle b = bundle;
        if (b == null) {
            try {
                b = ResourceBundle.getBundle(BUNDLE, Locale.ROOT);
            } catch (MissingResourceException e) {
                LOGGER.error("Captions not found (" + BUNDLE + ")", e);
                return null;
            }
            bundle = b;
        }
        return b;
    }

    /**
     * The caption of key, formatted with the arguments when some are given. An unknown key gives
     * the key itself, followed by the arguments.
     */
    public static String getCaption(String key, Object... args) {
        ResourceBundle b = getBundle();
        if (b == null || !b.containsKey(key)) {
            LOGGER.warn("No caption for {}", key);
            StringBuilder sb = new StringBuilder(key);
            for (Object arg : args) {
                sb.append(' ').append(arg);
            }
            return sb.toString();
        }
        String caption = b.getString(key);
        return args.length == 0 ? caption : String.format(caption, args);
    }
}
