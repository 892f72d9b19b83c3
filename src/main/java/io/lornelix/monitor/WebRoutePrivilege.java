package io.lornelix.monitor;

/**
 * Warehouse privileges that open parts of the monitor when its rights are checked. Each constant
 * has a PrivilegeNames entry of the same name.
 */
public enum WebRoutePrivilege {
	/** See and kill the queries of every user. */
	MONITOR_QUERIES,
	/** Download the diagnostic of a node. */
	MONITOR_DIAGNOSTIC,
	/** Reload the configuration. */
	MONITOR_CONFIGURATION
}
