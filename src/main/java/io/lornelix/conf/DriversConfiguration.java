package io.lornelix.conf;

/**
 * Options of the JDBC drivers of the external databases. The databases themselves and their
 * driver classes are listed in supported_dbs.json.
 */
public final class DriversConfiguration {

    /**
     * Holds one sub-directory per driver version, with the jars of that version.
     */
    @Documentation(category = "JDBC", subCategory = "Drivers", type = String.class)
    public static final ConfOption DRIVERS_PATH = new ConfOption("jdbc.drivers.path", "drivers", "Directory of the JDBC drivers of other versions, one sub-directory per version.");

    private DriversConfiguration() {
    }
}
