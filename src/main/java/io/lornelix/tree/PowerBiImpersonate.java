package io.lornelix.tree;

/**
 * The column named by the PowerBI impersonation option (ConfDatavizOptions.POWERBI_IMPERSONATE).
 * The user it names is taken from the statement before parsing; the comparison that names it
 * is replaced by this node, which is always true.
 */
public class PowerBiImpersonate extends ValBoolean {

    public PowerBiImpersonate() {
        super(true);
    }
}
