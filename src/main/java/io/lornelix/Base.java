package io.lornelix;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Shared loggers: the general one and the console one that commands print to.
 */
public final class Base {

    private static final Logger LOGGER = LogManager.getLogger(Base.class);
    public static final Logger CONSOLE_LOGGER = LogManager.getLogger("LORNELIX_CONSOLE");

    private Base() {
    }

    public static void log(String message) {
        LOGGER.info(message);
    }

    public static void log(Throwable t) {
        LOGGER.error(t.getMessage(), t);
    }

    public static void log(String message, Throwable t) {
        LOGGER.error(message, t);
    }
}
