/*
 * Web monitor options: the listening port, default 9999, and a switch, off by default, that checks
 * user privileges on its routes.
 */
package io.lornelix.conf;

public class ConfWebOptions {

    @Documentation(category = "Web", type = Integer.class)
    public static final ConfOption UI_PORT = new ConfOption("webui.port", 9999, "Port of the web monitor.");
    @Documentation(category = "Web", type = boolean.class)
    public static final ConfOption UI_RIGHTS = new ConfOption("webui.rights", false, "Check the privileges of the user on the routes of the web monitor.", true);
}
