/*
 * Declares the security options: impersonation, the monitor and S3 secrets, and the admin and
 * limited user lists. The three secrets are built through ConfOptionBuilder with
 * withNoValueInShowConfig(true). ConfOptions.dumpAtStartup checks that flag and prints asterisks,
 * and DumpTemplate checks it and leaves the value empty.
 */
package io.lornelix.conf;

public class ConfSecurityOptions {

    @Documentation(category = "Security", subCategory = "Impersonation", type = boolean.class)
    public static final ConfOption IMPERSONATION = new ConfOption("impersonation.enable", false, "Run file and external database accesses as the user of the query.");

    @Documentation(category = "Security", subCategory = "Monitor", type = String.class)
    public static final ConfOption MONITOR_API_KEY = new ConfOption.ConfOptionBuilder("monitor.api.key", "", "Secret key used to sign the API keys of the monitor users.")
            .withNoValueInShowConfig(true)
            .build();

    /**
     * Defaults to null, which per its description means the default AWS credentials are used.
     */
    @Documentation(category = "Security", subCategory = "S3", type = String.class)
    public static final ConfOption S3_ACCESS_KEY = new ConfOption.ConfOptionBuilder("warehouse.s3.access.key", null, "Access key of the S3 warehouse (none to use the default AWS credentials).")
            .withNoValueInShowConfig(true)
            .build();
    @Documentation(category = "Security", subCategory = "S3", type = String.class)
    public static final ConfOption S3_SECRET_KEY = new ConfOption.ConfOptionBuilder("warehouse.s3.secret.key", null, "Secret key of the S3 warehouse.")
            .withNoValueInShowConfig(true)
            .build();

    /**
     * Read through getArray by UserPrivilegeConfiguration, which lower-cases each name before
     * comparing.
     */
    @Documentation(category = "Security", subCategory = "Users", type = String[].class)
    public static final ConfOption ADMIN_USERS = new ConfOption("security.admin.users", "", "Comma-separated list of the users in the admin role (empty: every user is admin).", true);
    @Documentation(category = "Security", subCategory = "Users", type = String[].class)
    public static final ConfOption LIMITED_USERS = new ConfOption("security.limited.users", "", "Comma-separated list of the users limited to their own privileges, never admin.", true);
}
