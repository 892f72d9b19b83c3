/*
 * Names the primary checks a configuration value may select, matched exactly.
 */
package io.lornelix.clustering.impl.arbiter;

public enum CheckStrategy {
    LAST_STATUS,
    LAST_SUCCESSFUL_STATUS
}
