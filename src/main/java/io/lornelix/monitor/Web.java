/*
 * Runs the monitor's HTTP API on one spark Service and hands each route to one of the service
 * objects below. Every route except login goes through handle, which sets the JSON type and finds
 * the user through Authentication. When authentication is on, handle halts with 401 for an unknown
 * user, or with 403 when UI rights are checked and the route's privilege is not granted. The
 * constructor registers the routes, starts the server and waits for it before storing itself as
 * the instance that get returns.
 */
package io.lornelix.monitor;

import io.lornelix.admin.privilege.PrivilegeEntryPoint;
import io.lornelix.admin.privilege.PrivilegeNames;
import io.lornelix.conf.ConfWebOptions;
import io.lornelix.monitor.authentication.Authentication;
import io.lornelix.monitor.services.AnalyzeService;
import io.lornelix.monitor.services.EventsService;
import io.lornelix.monitor.services.ExternalTableService;
import io.lornelix.monitor.services.LicenseService;
import io.lornelix.monitor.services.MetadataService;
import io.lornelix.monitor.services.NodesService;
import io.lornelix.monitor.services.NotificationService;
import io.lornelix.monitor.services.QueriesService;
import io.lornelix.monitor.services.diagnostic.DiagnosticService;
import io.lornelix.tree.SQL;

import java.io.StringWriter;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.stream.JsonGenerator;
import javax.security.sasl.AuthenticationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import spark.Request;
import spark.Response;
import spark.Service;

/**
 * The web monitor: a spark-java server on the monitor port that answers the routes under /api,
 * behind the authentication and, when webui.rights is on, the route privileges.
 */
public class Web {

	private static final Logger LOGGER = LogManager.getLogger(Web.class);
	public static final String API = "/api";

	/**
	 * Assigned only at the end of the constructor, under the class lock that get also holds.
	 */
	private static Web instance;

	/**
	 * What a user may do on a table, as the monitor shows it.
	 */
	public enum Right {
		SELECT(SQL.Operation.SELECT),
		LOAD(SQL.Operation.LOAD),
		INSERT(SQL.Operation.INSERT),
		DELETE(SQL.Operation.DELETE),
		TRUNCATE(SQL.Operation.TRUNCATE),
		DROP(SQL.Operation.DROP),
		/**
		 * ALTER is the one right whose operation has another name: it maps to ALTER_DDL.
		 */
		ALTER(SQL.Operation.ALTER_DDL),
		ADD_INDEX(SQL.Operation.ADD_INDEX),
		DROP_INDEX(SQL.Operation.DROP_INDEX),
		EXPORT(SQL.Operation.EXPORT);

		private final SQL.Operation operation;

		Right(SQL.Operation operation) {
			this.operation = operation;
		}

		public SQL.Operation getSQLOperation() {
			return operation;
		}
	}

	/**
	 * A route body that receives the user found by handle, which is null when authentication is
	 * off; whatever it throws goes back to spark.
	 */
	@FunctionalInterface
	interface Handler {
		Object handle(Request req, Response res, String user) throws Exception;
	}

	/**
	 * A spark instance of its own, made by Service.ignite, so these routes and this port belong to
	 * this monitor alone.
	 */
	private final Service http;
	private final Authentication authentication;
	/**
	 * One object per kind of route, created with the monitor; the route lambdas call these for the
	 * whole life of the server.
	 */
	private final MetadataService metadata = new MetadataService();
	private final NodesService nodes = new NodesService();
	private final EventsService events = new EventsService();
	private final QueriesService queries = new QueriesService();
	private final ExternalTableService external = new ExternalTableService();
	private final NotificationService notifications = new NotificationService();
	private final DiagnosticService diagnostic = new DiagnosticService();
	private final AnalyzeService analyze = new AnalyzeService();
	private final LicenseService license = new LicenseService();

	/**
	 * Synchronized on the class, so two threads cannot both build a monitor; the first call
	 * creates it with the configured port.
	 */
	public static synchronized Web get() {
		if (instance == null) {
			// The new object is not kept here because the constructor stores it in instance
			// itself.
			new Web(ConfWebOptions.UI_PORT.getInt(), new Authentication());
		}
		return instance;
	}

	/**
	 * Starts a monitor, which becomes the one that get answers.
	 */
	Web(int port, Authentication authentication) {
		this.authentication = authentication;
		this.http = Service.ignite().port(port);
		// a monitor that can not start is logged, it does not stop the node
		http.initExceptionHandler(e -> LOGGER.error("Unable to start the monitor on port " + port, e));
		// Routes are registered first, then init starts the server and awaitInitialization blocks
		// until it is up, so the log line below reports a running monitor.
		routes();
		http.init();
		http.awaitInitialization();
		LOGGER.info("Monitor listening on port " + http.port() + (authentication.isOn() ? " with authentication" : ""));
		// The instance is published only once the server has started.
		synchronized (Web.class) {
			instance = this;
		}
	}

	public boolean authIsOn() {
		return authentication.isOn();
	}

	private void routes() {
		// Mapped directly on http rather than through post, so login skips handle: there is no
		// user check, and it sets its own JSON type.
		http.post(API + WebRoute.LOGIN.route(), this::login);
		get(WebRoute.LOGOUT, null, (req, res, user) -> {
			// Ends any session whatever the user; with authentication off the session is still
			// invalidated.
			authentication.logout(req);
			return "{}";
		});
		get(WebRoute.AUTH, null, (req, res, user) -> {
			// Tells the client whether authentication is on and who is logged in; user is written
			// as JSON null when handle found none, which is always so with authentication off.
			final StringWriter sw = new StringWriter();
			try (JsonGenerator json = Json.createGenerator(sw)) {
				json.writeStartObject().write("auth", authIsOn());
				if (user == null) {
					json.writeNull("user");
				} else {
					json.write("user", user);
				}
				json.writeEnd();
			}
			return sw.toString();
		});

		get(WebRoute.VERSION, null, (req, res, user) -> metadata.getVersion());
		get(WebRoute.STATUS, null, (req, res, user) -> nodes.getStatus());
		get(WebRoute.NODES, null, (req, res, user) -> nodes.getNodes());
		get(WebRoute.NODES_STATUS, null, (req, res, user) -> nodes.getStatus());
		get(WebRoute.COLUMNS, null, (req, res, user) -> metadata.getColumns(req.params("table")));
		get(WebRoute.TABLES_PRIVILEGES, null, (req, res, user) -> metadata.getTablePrivileges(req.params("table"), user));
		get(WebRoute.DATES, null, (req, res, user) -> metadata.getDates());
		get(WebRoute.SCHEMAS, null, (req, res, user) -> metadata.getSchemas(user));
		get(WebRoute.MONITOR_PRIVILEGES, null, (req, res, user) -> metadata.getMonitorPrivileges(user));
		get(WebRoute.PRIMARY, null, (req, res, user) -> metadata.isPrimaryMaster());
		// Only a few routes pass a privilege; routes with null still need a user when
		// authentication is on, but handle checks no privilege for them.
		post(WebRoute.CONFIGURATION_RELOAD, WebRoutePrivilege.MONITOR_CONFIGURATION, (req, res, user) -> metadata.reloadConfiguration());

		get(WebRoute.EVENTS_FORWARD, null, (req, res, user) -> events.getEventsForward(user, res, req.params("start"), req.params("end"), req.params("limit")));
		get(WebRoute.EVENTS_BACKWARD, null, (req, res, user) -> events.getEventsBackward(user, res, req.params("start"), req.params("end"), req.params("limit")));
		get(WebRoute.EVENTS_COUNT, null, (req, res, user) -> events.getEventsCount(user, res, req.params("start"), req.params("end")));

		// No route privilege is set for killing a query; only the user is passed on to the
		// service.
		post(WebRoute.QUERIES_KILL, null, (req, res, user) -> queries.killQuery(req.params("idx"), user));
		get(WebRoute.QUERIES_DESC, null, (req, res, user) -> queries.getQueriesDesc(user, res, req.params("start"), req.params("end"), req.params("limit")));
		get(WebRoute.QUERIES_ASC, null, (req, res, user) -> queries.getQueriesAsc(user, res, req.params("start"), req.params("end"), req.params("limit")));
		get(WebRoute.QUERIES_COUNT, null, (req, res, user) -> queries.getQueriesCount(user, res, req.params("start"), req.params("end")));
		get(WebRoute.QUERY_SQL, null, (req, res, user) -> queries.getQuerySQL(user, res, req.params("start"), req.params("identifier")));
		get(WebRoute.DOWNLOAD_HISTORY, WebRoutePrivilege.MONITOR_QUERIES, (req, res, user) -> queries.getDownload(user, req.params("start"), req.params("end"), res));

		get(WebRoute.NOTIFICATIONS_ALL, null, (req, res, user) -> notifications.getNotifications(user));
		get(WebRoute.NOTIFICATIONS_PARAMETERS, null, (req, res, user) -> notifications.getParameters());
		get(WebRoute.NOTIFICATIONS_REFRESH, null, (req, res, user) -> notifications.refresh(user));
		get(WebRoute.NOTIFICATIONS_SINCE, null, (req, res, user) -> notifications.getNotificationsSince(user, req.params("time")));

		get(WebRoute.DOWNLOAD_DIAG, WebRoutePrivilege.MONITOR_DIAGNOSTIC, (req, res, user) -> diagnostic.getDownload(req.params("start"), req.params("end"), res));

		// The external table routes read the request or body as POST data; showTables receives the
		// whole Request.
		post(WebRoute.SHOW_EXTERNAL_TABLES, null, (req, res, user) -> external.showTables(req, user));
		post(WebRoute.GENERATE_JDBC_URL, null, (req, res, user) -> external.generateCreateTable(req));
		get(WebRoute.SUPPORTED_DBS, null, (req, res, user) -> external.supportedDatabases());

		get(WebRoute.ANALYZE, null, (req, res, user) -> analyze.analyse(req.queryParams("table"), req.queryParams("start"), req.queryParams("end"), user));
		get(WebRoute.ANALYZE_DEFAULT, null, (req, res, user) -> analyze.analyse(req.queryParams("table"), user));
		get(WebRoute.ANALYZE_SCHEDULES, null, (req, res, user) -> analyze.getSchedules(user));
		get(WebRoute.ANALYZE_SCHEDULE, null, (req, res, user) -> analyze.getSchedule(req.params("table"), user));
		// The schedule definition is taken from the raw request body.
		post(WebRoute.ANALYZE_SCHEDULE_CREATE, null, (req, res, user) -> analyze.createSchedule(req.params("table"), req.body(), user));
		post(WebRoute.ANALYZE_SCHEDULE_DROP, null, (req, res, user) -> analyze.dropSchedule(req.params("table"), user));

		// Activating a license needs MONITOR_CONFIGURATION, like the configuration reload, and
		// gets the raw body.
		post(WebRoute.LICENSE_ACTIVATE, WebRoutePrivilege.MONITOR_CONFIGURATION, (req, res, user) -> license.activate(req.body()));
		get(WebRoute.LICENSE_EXPIRATION, null, (req, res, user) -> license.getStatus());
	}

	/**
	 * Prefixes the route with /api and wraps the handler in handle, so each GET route gets the
	 * same user and privilege checks.
	 */
	private void get(WebRoute route, WebRoutePrivilege privilege, Handler handler) {
		http.get(API + route.route(), (req, res) -> handle(req, res, privilege, handler));
	}

	/**
	 * The POST counterpart of get, with the same /api prefix and checks.
	 */
	private void post(WebRoute route, WebRoutePrivilege privilege, Handler handler) {
		http.post(API + route.route(), (req, res) -> handle(req, res, privilege, handler));
	}

	/**
	 * Without authentication the user is null and no right is checked.
	 */
	private Object handle(Request req, Response res, WebRoutePrivilege privilege, Handler handler) throws Exception {
		// Set before any check, so the handler's answer goes out as JSON unless the handler
		// changes the type.
		res.type(WebUtils.JSON_TYPE);
		String user = null;
		// With authentication off, user stays null and nothing is checked; services such as
		// WebUtils.doShow treat a null user as seeing every table.
		if (authIsOn()) {
			user = authentication.getUser(req);
			if (user == null) {
				// halt already throws; the throw only tells the compiler that the method ends
				// here.
				throw http.halt(401, WebUtils.generateError("Authentication required"));
			}
			// The privilege is checked only for routes that name one and only when UI_RIGHTS is
			// set; PrivilegeNames looks it up by the enum constant's name.
			if (privilege != null && ConfWebOptions.UI_RIGHTS.getBoolean()
					&& !PrivilegeEntryPoint.isGranted(user, PrivilegeNames.getByName(privilege.name()))) {
				throw http.halt(403, WebUtils.generateError("User %s has no %s privilege", user, privilege.name()));
			}
		}
		return handler.handle(req, res, user);
	}

	private Object login(Request req, Response res) {
		res.type(WebUtils.JSON_TYPE);
		// A JSON body is read only when the content type mentions json; otherwise user and
		// password come from the query parameters, as in ?user=a&password=b.
		final JsonObject body = req.contentType() != null && req.contentType().contains("json") ? WebUtils.decodeJsonBody(req.body()) : null;
		final String user = body != null ? WebUtils.extractJson("user", body, false, null, null) : req.queryParams("user");
		// A password missing from the JSON becomes an empty string; a missing query parameter
		// gives null, which becomes empty when login is called.
		final String password = body != null ? WebUtils.extractJson("password", body, false, "", null) : req.queryParams("password");
		// With authentication off, no credentials are checked and the client is told that auth is
		// false.
		if (!authIsOn()) {
			return "{\"auth\":false}";
		}
		try {
			// Authentication.login throws AuthenticationException for an empty user or a rejected
			// password; on success it replaces any earlier session with one holding this user.
			final String logged = authentication.login(req, user, password == null ? "" : password);
			final StringWriter sw = new StringWriter();
			try (JsonGenerator json = Json.createGenerator(sw)) {
				json.writeStartObject().write("user", logged).writeEnd();
			}
			return sw.toString();
		} catch (AuthenticationException e) {
			// A failed login answers 401 with the exception message as the JSON error, rather than
			// passing the exception on to spark.
			res.status(401);
			return WebUtils.generateError(e);
		}
	}
}
