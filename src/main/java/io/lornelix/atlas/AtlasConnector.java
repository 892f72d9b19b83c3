/*
 * Mirrors warehouse schemas, tables and views into Atlas over its REST API, using the JDK
 * HttpClient and JSON-P. The notify methods build an entity's attributes; createEntity makes sure
 * the custom types are registered before it POSTs, and deletions go by type plus qualified name.
 * deleteNonExisting pages through every entity of each type with the basic search and deletes
 * those the given AtlasWarehouse no longer reports. All HTTP traffic goes through request and
 * send, which add the JSON and Basic authorization headers and turn non-2xx answers and transport
 * failures into AtlasException. The typesChecked flag is the only mutable state, shared by every
 * thread that uses one connector.
 */
package io.lornelix.atlas;

import io.lornelix.Field;
import io.lornelix.Schema;
import io.lornelix.VTable;
import io.lornelix.View;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonValue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Client of the Atlas REST api (v2): schemas, tables and views of the warehouse are Atlas entities
 * whose unique attribute is their qualified name ("schema", "schema.table").
 */
public class AtlasConnector {

	private final static Logger LOGGER = LogManager.getLogger(AtlasConnector.class);

	static final String SCHEMA_TYPE = "lornelix_schema";
	static final String TABLE_TYPE = "lornelix_table";
	static final String VIEW_TYPE = "lornelix_view";
	/**
	 * Prefix of every request path; the constructor strips the trailing slash from address, so
	 * address + API forms the base URL.
	 */
	private static final String API = "/api/atlas/v2";
	/**
	 * Page size of the basic search; a page shorter than this ends the paging in search.
	 */
	private static final int PAGE = 100;

	private final String address;
	private final String authorization;
	/**
	 * One client serves all calls; the 10-second limit covers only opening the connection, while
	 * request sets a 30-second limit per call.
	 */
	private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
	/**
	 * Set once the custom types are known to exist in Atlas; volatile so the unsynchronized first
	 * check in checkTypes sees the value written inside the lock.
	 */
	private volatile boolean typesChecked;

	public AtlasConnector(String address, String user, String password) {
		this.address = address.endsWith("/") ? address.substring(0, address.length() - 1) : address;
		// With no user, no Authorization header is sent; a null password is encoded as an empty
		// one.
		this.authorization = user == null ? null
				: "Basic " + Base64.getEncoder().encodeToString((user + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8));
	}

	public void notifySchemaCreation(Schema schema, AtlasProperties props) {
		// A schema's qualified name is its plain name, which is also the key that table entities
		// use to point at it.
		JsonObjectBuilder attributes = common(schema.getName(), schema.getName(), props);
		createEntity(SCHEMA_TYPE, attributes);
	}

	public void notifyTableCreation(VTable vTable, AtlasProperties props) {
		// The schema is referenced by type and unique qualifiedName, matching the schema entity
		// created by notifySchemaCreation, so Atlas can link the two.
		JsonObjectBuilder attributes = common(qualifiedName(vTable), vTable.getName(), props)
				.add("schemaName", vTable.getSchema().getName())
				.add("schema", Json.createObjectBuilder().add("typeName", SCHEMA_TYPE)
						.add("uniqueAttributes", Json.createObjectBuilder().add("qualifiedName", vTable.getSchema().getName())));
		JsonArrayBuilder columns = Json.createArrayBuilder();
		Field[] fields = vTable.getFields();
		// A null field array yields an empty columns list rather than an error.
		if (fields != null) {
			for (Field f : fields) {
				columns.add(f.getName());
			}
		}
		attributes.add("columns", columns);
		// The entity type follows isView, so a view passed here is stored as a view.
		createEntity(vTable.isView() ? VIEW_TYPE : TABLE_TYPE, attributes);
	}

	public void notifyViewCreation(View view, AtlasProperties props) {
		// Views take the table path, where the type is chosen from isView.
		notifyTableCreation(view, props);
	}

	public void notifyTableDeletion(VTable vTable) {
		deleteEntity(vTable.isView() ? VIEW_TYPE : TABLE_TYPE, qualifiedName(vTable));
	}

	public void notifyViewDeletion(View view) {
		// Unlike notifyTableDeletion, this always targets the view type.
		deleteEntity(VIEW_TYPE, qualifiedName(view));
	}

	/**
	 * Removes the schemas, tables and views that Atlas holds and the warehouse no longer has.
	 */
	public void deleteNonExisting(AtlasWarehouse warehouse) {
		// Tables and views are checked before schemas. search returns its complete list before any
		// delete runs, so removing entities does not shift the search offsets in the middle of a
		// scan.
		for (String type : List.of(TABLE_TYPE, VIEW_TYPE)) {
			for (JsonObject attributes : search(type)) {
				String schema = attributes.getString("schemaName", null);
				String name = attributes.getString("name", null);
				// Entities missing schemaName or name are treated as stale and removed.
				if (schema == null || name == null || !warehouse.existTable(schema, name)) {
					LOGGER.info("Table " + attributes.getString("qualifiedName", "") + " no longer exists: removed from Atlas.");
					deleteEntity(type, attributes.getString("qualifiedName"));
				}
			}
		}
		for (JsonObject attributes : search(SCHEMA_TYPE)) {
			// Schemas are matched by qualifiedName, which notifySchemaCreation sets to the plain
			// schema name.
			String name = attributes.getString("qualifiedName");
			if (!warehouse.existSchema(name)) {
				LOGGER.info("Schema " + name + " no longer exists: removed from Atlas.");
				deleteEntity(SCHEMA_TYPE, name);
			}
		}
	}

	private static String qualifiedName(VTable vTable) {
		return vTable.getFullName();
	}

	private static JsonObjectBuilder common(String qualifiedName, String name, AtlasProperties props) {
		// JSON-P rejects null string values, so a missing user or statement is stored as an empty
		// string.
		return Json.createObjectBuilder()
				.add("qualifiedName", qualifiedName)
				.add("name", name)
				.add("owner", props.getUser() == null ? "" : props.getUser())
				.add("createTime", props.getCreationTimestamp())
				.add("sql", props.getSource() == null ? "" : props.getSource());
	}

	private void createEntity(String type, JsonObjectBuilder attributes) {
		// Atlas needs the types before it accepts entities of them, so the check runs on every
		// create; after the first success it costs only a flag read.
		checkTypes();
		JsonObject body = Json.createObjectBuilder()
				.add("entity", Json.createObjectBuilder().add("typeName", type).add("attributes", attributes))
				.build();
		send("POST", API + "/entity", body.toString());
	}

	private void deleteEntity(String type, String qualifiedName) {
		// Only the qualified name is URL-encoded. send accepts a 404 here, so deleting an entity
		// Atlas no longer has still succeeds.
		send("DELETE", API + "/entity/uniqueAttribute/type/" + type + "?attr:qualifiedName=" + encode(qualifiedName), null);
	}

	/**
	 * The attributes of every entity of the type, page by page.
	 */
	private List<JsonObject> search(String type) {
		List<JsonObject> all = new ArrayList<>();
		// Pages by offset until a page is empty or short. With 250 entities, offsets 0, 100 and
		// 200 return 100, 100 and 50, and the 50 ends the loop after three requests; with exactly
		// 200, a third request at offset 200 comes back empty.
		for (int offset = 0; ; offset += PAGE) {
			JsonObject result = read(send("GET", API + "/search/basic?typeName=" + type + "&limit=" + PAGE + "&offset=" + offset, null));
			JsonArray entities = result.getJsonArray("entities");
			if (entities == null || entities.isEmpty()) {
				return all;
			}
			for (JsonValue v : entities) {
				// Only each entity's attributes object is kept; deleteNonExisting reads
				// qualifiedName, name and schemaName from it.
				all.add(v.asJsonObject().getJsonObject("attributes"));
			}
			if (entities.size() < PAGE) {
				return all;
			}
		}
	}

	/**
	 * Registers the three entity types once, when Atlas does not know them yet.
	 */
	private void checkTypes() {
		// Double-checked locking: once the flag is set, the fast path skips the monitor.
		if (typesChecked) {
			return;
		}
		synchronized (this) {
			if (typesChecked) {
				return;
			}
			// Only the table type is probed, and a 404 there registers all three types in one
			// request. Any other status, success or not, is taken to mean the types are present.
			if (status("GET", API + "/types/typedef/name/" + TABLE_TYPE) == 404) {
				// The second JSON-P add of "attributeDefs" on the table and view builders replaces
				// the shorter list from typeDef. Those two types therefore get sql, createTime,
				// schemaName, schema and columns, while the schema type keeps only sql and
				// createTime.
				JsonArrayBuilder defs = Json.createArrayBuilder()
						.add(typeDef(SCHEMA_TYPE))
						.add(typeDef(TABLE_TYPE).add("attributeDefs", attributeDefs("sql", "string", "createTime", "long", "schemaName", "string", "schema", SCHEMA_TYPE, "columns", "array<string>")))
						.add(typeDef(VIEW_TYPE).add("attributeDefs", attributeDefs("sql", "string", "createTime", "long", "schemaName", "string", "schema", SCHEMA_TYPE, "columns", "array<string>")));
				send("POST", API + "/types/typedefs", Json.createObjectBuilder().add("entityDefs", defs).build().toString());
				LOGGER.info("Atlas types " + SCHEMA_TYPE + ", " + TABLE_TYPE + ", " + VIEW_TYPE + " registered.");
			}
			// Reached only when nothing threw, so a failed registration leaves the flag false and
			// the next create retries.
			typesChecked = true;
		}
	}

	/**
	 * Every type extends Atlas's DataSet; the attribute list set here is a default that callers
	 * may replace.
	 */
	private static JsonObjectBuilder typeDef(String name) {
		return Json.createObjectBuilder()
				.add("name", name)
				.add("superTypes", Json.createArrayBuilder().add("DataSet"))
				.add("attributeDefs", attributeDefs("sql", "string", "createTime", "long"));
	}

	/**
	 * Arguments come in name, type pairs and must be even in number. Every attribute is optional,
	 * and a type starting with "array" gets LIST cardinality: "columns", "array<string>" becomes
	 * LIST, while "sql", "string" is SINGLE.
	 */
	private static JsonArrayBuilder attributeDefs(String... nameTypes) {
		JsonArrayBuilder defs = Json.createArrayBuilder();
		for (int i = 0; i < nameTypes.length; i += 2) {
			defs.add(Json.createObjectBuilder().add("name", nameTypes[i]).add("typeName", nameTypes[i + 1])
					.add("isOptional", true).add("cardinality", nameTypes[i + 1].startsWith("array") ? "LIST" : "SINGLE"));
		}
		return defs;
	}

	private int status(String method, String path) {
		try {
			// Returns the status of any answer and discards the body; only a transport failure or
			// an interruption throws.
			return client.send(request(method, path, null), HttpResponse.BodyHandlers.discarding()).statusCode();
		} catch (IOException e) {
			throw new AtlasException("Atlas at " + address + " is not reachable: " + e.getMessage(), e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag before rethrowing, so callers up the stack still see the
			// interruption.
			Thread.currentThread().interrupt();
			throw new AtlasException("Interrupted while calling Atlas", e);
		}
	}

	private String send(String method, String path, String body) {
		try {
			HttpResponse<String> response = client.send(request(method, path, body), HttpResponse.BodyHandlers.ofString());
			// Integer division groups status codes by class: 201/100 is 2 and passes, while
			// 404/100 is 4 and fails except for DELETE, where 404 means the entity is already
			// gone.
			if (response.statusCode() / 100 != 2 && !(method.equals("DELETE") && response.statusCode() == 404)) {
				throw new AtlasException("Atlas answered " + response.statusCode() + " to " + method + " " + path + ": " + response.body(), null);
			}
			return response.body();
		} catch (IOException e) {
			throw new AtlasException("Atlas at " + address + " is not reachable: " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new AtlasException("Interrupted while calling Atlas", e);
		}
	}

	private HttpRequest request(String method, String path, String body) {
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(address + path))
				.timeout(Duration.ofSeconds(30))
				.header("Accept", "application/json")
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		// Content-Type is set only when there is a body; GET and DELETE send none.
		if (body != null) {
			builder.header("Content-Type", "application/json");
		}
		if (authorization != null) {
			builder.header("Authorization", authorization);
		}
		return builder.build();
	}

	private static JsonObject read(String json) {
		// Expects the body to be a single JSON object; try-with-resources closes the reader.
		try (JsonReader reader = Json.createReader(new StringReader(json))) {
			return reader.readObject();
		}
	}

	private static String encode(String s) {
		// Form encoding of the whole name: a '.' stays as is and a space becomes '+'.
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/**
	 * A failed call to Atlas.
	 */
	public static class AtlasException extends RuntimeException {
		public AtlasException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
