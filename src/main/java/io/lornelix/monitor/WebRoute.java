/*
 * Holds the fixed set of HTTP path patterns the monitor exposes, one constant per endpoint, each
 * keeping its path in a single final field set by the constructor. Callers read the pattern with
 * route() or toString(), so a constant can stand in for its path wherever a string is built from
 * it.
 */
package io.lornelix.monitor;

/**
 * Available web routes.
 */
// @formatter:off
public enum WebRoute {

	// API management
	LOGIN ("/login"),
	LOGOUT ("/logout"),

	// Authentication management
	AUTH ("/auth"),

	// Server management
	VERSION ("/get/version"),
	STATUS ("/status"),
	DICTIONARIES ("/get/dictionaries"),

	// Fields management
	NODES ("/get/nodes"),
	NODES_STATUS("/get/nodes/status"),
	/**
	 * A segment starting with a colon, here :table, is a named placeholder in Spark's path syntax,
	 * so one constant covers every table name.
	 */
	COLUMNS ("/get/columns/:table"),
	TABLES_PRIVILEGES ("/tables/:table/privileges"),
	DESCRIPTORS ("/descriptors"),

	DATES ("/get/dates"),
	SCHEMAS ("/get/schemas"),

	// Memory management
	MEMORY ("/get/memory"),
	CLUSTER_MEMORY ("/get/cluster/memory"),
	AGGREGATED_MEMORY ("/get/aggregatedmemory"),
	MEMORY_BIGGEST_TABLES ("/get/memory/biggesttables"),
	MEMORY_BIGGEST_INDEXES ("/get/memory/biggestindexes"),

	//Privileges management
	MONITOR_PRIVILEGES ("/monitor/privileges"),

	// Cluster management
	PRIMARY ("/get/master"),

	//Configuration management
	CONFIGURATION_RELOAD ("/configuration/reload"),
	
	//Table overview
	TABLES_OVERVIEW ("/tables/:table/overview"),
	CARDINALITIES_OVERVIEW ("/cardinalities/:table/overview"),
	TRUNCATE_TABLE_OVERVIEW("/truncate/:table/overview"),
	DROP_TABLE_OVERVIEW("/drop/:table/overview"),
	
	// Log management
	LOGS_REMOTE ("/get/remote/:log/:node"),
	LOGS_PURGE ("/purge/logs"),
	LOGS_FILES ("/get/logFiles"),

	// Statistics management
	ANALYZE ("/get/analyse"),
	ANALYZE_DEFAULT ("/get/analyze/default"),
	ANALYZE_SCHEDULES ("/get/analyze/schedules"),
	ANALYZE_SCHEDULE ("/get/analyze/schedule/:table"),
	ANALYZE_SCHEDULE_CREATE ("/create/analyze/schedule/:table"),
	ANALYZE_SCHEDULE_DROP ("/drop/analyze/schedule/:table"),

	// Events management
	EVENTS_FORWARD ("/get/event/desc/:start/:end/:limit"),
	/**
	 * This path ends in asc where the one above ends in desc; both take start, end and limit in
	 * that order, and the count path below drops the limit.
	 */
	EVENTS_BACKWARD ("/get/event/asc/:start/:end/:limit"),
	EVENTS_COUNT ("/get/event/count/:start/:end"),

	// Requests management
	QUERIES_KILL ("/kill/query/:idx"),
	QUERIES_DESC ("/get/query/desc/:start/:end/:limit"),
	QUERIES_ASC ("/get/query/asc/:start/:end/:limit"),
	QUERIES_COUNT ("/get/query/count/:start/:end"),
	/**
	 * Unlike the listing paths, this one takes a single start value and an identifier rather than
	 * a start and end pair.
	 */
	QUERY_SQL ("/get/query/sql/:start/:identifier"),

	// Notifications management
	NOTIFICATIONS_ALL ("/get/notifications"),
	NOTIFICATIONS_PARAMETERS ("/get/notifications/parameters"),
	NOTIFICATIONS_REFRESH ("/get/notifications/refresh"),
	NOTIFICATIONS_SINCE ("/get/notifications/since/:time"),

	// Diagnostics management
	DOWNLOAD_DIAG ("/download/xray/:start/:end"),
	DOWNLOAD_LOGS ("/download/logs/:file"),
	DOWNLOAD_HISTORY ("/download/history/:start/:end"),

	// License management
	LICENSE_ACTIVATE ("/activate/license"),
	LICENSE_EXPIRATION ("/license/expiration"),
	INITIALIZE ("/admin/initialize"),

	// External gateway management
	SHOW_EXTERNAL_TABLES ("/external/show"),
	GENERATE_JDBC_URL ("/external/url"),
	SUPPORTED_DBS ("/external/dbs"),

	// Indexes management
	INDEXES ("/get/indexes"),
	INDEX_CREATE ("/create/index"),
	INDEX_DROP ("/drop/index"),
	INDEX_BULK ("/indexes/bulk"),
	INDEX_DOWNLOAD ("/indexes/download"),

	// Optimization management
	INDEX_OPTIMIZE ("/optimize/index"),
	INDEX_OPTIMIZE_DEFINE ("/define/optimize/:table"),
	INDEX_OPTIMIZE_LIST ("/get/optimize/index"),
	INDEX_OPTIMIZE_LIST_TABLE ("/get/optimize/index/:table"),
	INDEX_OPTIMIZE_STATUS ("/get/optimize/status/:table"),

	// Load management
	LOAD_SOURCES ("/load/sources"),
	LOAD_LIST ("/load/list"),
	LOAD_COMMAND ("/load/command"),
	LOAD_JDBC ("/load/jdbc"),
	
	//Data management
	DATA_TABLE ("/get/data/table/:table"),
	/**
	 * The lone semicolon closes the constant list; the comma after the last constant is legal
	 * Java, so a new route can be appended on its own line.
	 */
	;
	// @formatter:on

	private final String route;

	private WebRoute(String r) {
		route = r;
	}

	/**
	 * Accesses route.
	 *
	 * @return route url.
	 */
	public String route() {
		return route;
	}

	@Override
	public String toString() {
		// Returning the path rather than the constant name means concatenation or any call relying
		// on toString yields the pattern, for example /get/version for VERSION.
		return route();
	}

}
