/*
 * Declares two dataviz options as static ConfOption constants; each has a default that turns it
 * off, an empty column name and a limit of -1.
 */
package io.lornelix.conf;

public class ConfDatavizOptions {

    @Documentation(category = "Dataviz", subCategory = "PowerBI", type = String.class)
    public static final ConfOption POWERBI_IMPERSONATE = new ConfOption("dataviz.powerbi.impersonate", "", "Name of the column whose value in a PowerBI query names the user to impersonate (empty to disable).", true);
    @Documentation(category = "Dataviz", subCategory = "Cognos", type = Integer.class)
    public static final ConfOption COGNOS_LIMIT_SELECT = new ConfOption("dataviz.cognos.limit.select", -1, "Limit added to the SELECT queries sent by Cognos (-1 to disable).", true);
}
