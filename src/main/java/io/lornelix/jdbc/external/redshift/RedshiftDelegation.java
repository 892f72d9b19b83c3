/*
 * Connects to Redshift with the Redshift dialect and the base delegation's URL building.
 */
package io.lornelix.jdbc.external.redshift;

import io.lornelix.jdbc.JDBCDelegation;

/**
 * Redshift.
 */
public class RedshiftDelegation extends JDBCDelegation {

    public RedshiftDelegation() {
        super(new RedshiftDialect());
    }
}
