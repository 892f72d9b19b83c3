package io.lornelix.jdbc.external.denodo;

import io.lornelix.jdbc.JDBCDelegation;

/**
 * Denodo, through its vdb driver.
 */
public class DenodoDelegation extends JDBCDelegation {

    public DenodoDelegation() {
        super(new DenodoDialect());
    }
}
