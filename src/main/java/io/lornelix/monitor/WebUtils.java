package io.lornelix.monitor;

import io.lornelix.Field;
import io.lornelix.VTable;
import io.lornelix.admin.privilege.PrivilegeEntryPoint;
import io.lornelix.monitor.services.ExternalTableService;
import io.lornelix.tree.SQL;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;
import javax.json.stream.JsonGenerator;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

import spark.Response;

/**
 * What the monitor's services share: JSON answers and errors, request parameters, and the
 * visibility of tables for a user.
 */
public final class WebUtils {

	public static final FastDateFormat TIME = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static final String JSON_TYPE = "application/json";

	private WebUtils() {
	}

	/**
	 * The response body, as JSON.
	 */
	public static OutputStream getOutputStream(Response res) throws IOException {
		res.type(JSON_TYPE);
		return res.raw().getOutputStream();
	}

	public static JsonGenerator buildJsonGenerator(OutputStream os) {
		return Json.createGenerator(os);
	}

	/**
	 * {"error": message}; the message is formatted with args when there are any.
	 */
	public static String generateError(String message, Object... args) {
		final StringWriter sw = new StringWriter();
		try (JsonGenerator builder = Json.createGenerator(sw)) {
			generateError(builder, args.length > 0 ? String.format(message, args) : message);
		}
		return sw.toString();
	}

	public static String generateError(Exception ex) {
		final String message = ex.getMessage();
		return generateError(message == null ? ex.getClass().getName() : message);
	}

	public static void generateError(JsonGenerator builder, String message) {
		builder.writeStartObject();
		builder.write("error", message == null ? "" : message);
		builder.writeEnd();
		builder.flush();
	}

	/**
	 * An empty body gives an empty object.
	 */
	public static JsonObject decodeJsonBody(String body) {
		if (StringUtils.isBlank(body)) {
			return JsonValue.EMPTY_JSON_OBJECT;
		}
		try (JsonReader reader = Json.createReader(new StringReader(body))) {
			return reader.readObject();
		}
	}

	/**
	 * @return the string value of key, or null when absent (the caller reports it)
	 */
	public static String extractJsonMandatory(String key, JsonObject json, JsonGenerator builder) {
		return extractJson(key, json, true, null, builder);
	}

	/**
	 * The value of key as a string (numbers and booleans as their text), or defaultValue when
	 * absent and not mandatory.
	 */
	public static String extractJson(String key, JsonObject json, boolean mandatory, String defaultValue, JsonGenerator builder) {
		if (json == null || !json.containsKey(key) || json.isNull(key)) {
			return mandatory ? null : defaultValue;
		}
		final JsonValue value = json.get(key);
		return value.getValueType() == JsonValue.ValueType.STRING ? json.getString(key) : value.toString();
	}

	public static boolean extractBooleanJson(String key, JsonObject json, boolean mandatory, boolean defaultValue, JsonGenerator builder) {
		final String value = extractJson(key, json, mandatory, null, builder);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	/**
	 * The tables of the array key, or null when absent.
	 */
	public static List<ExternalTableService.TableInput> extractTableInput(String key, JsonObject json, JsonGenerator builder) {
		if (json == null || !json.containsKey(key) || json.isNull(key)) {
			return null;
		}
		final List<ExternalTableService.TableInput> tables = new ArrayList<>();
		for (JsonValue v : json.getJsonArray(key)) {
			tables.add(new ExternalTableService.TableInput(v.asJsonObject()));
		}
		return tables;
	}

	public static void writeColumn(Field field, JsonGenerator builder) {
		builder.writeStartObject();
		builder.write("name", field.getName());
		builder.write("type", field.getTypeName());
		builder.write("expression", field.isExpression());
		if (field.getComment() != null) {
			builder.write("comment", field.getComment());
		}
		builder.writeEnd();
	}

	/**
	 * Whether the user may see the table; a null user (no authentication) sees every table.
	 */
	public static boolean doShow(VTable vtable, String user) {
		return user == null || PrivilegeEntryPoint.checkRights(user, SQL.Operation.SHOW, vtable) == null;
	}

	public static boolean isLimitedUser(String user) {
		return PrivilegeEntryPoint.isLimited(user);
	}

	/**
	 * Without web authentication an empty user becomes null, so that no right is checked.
	 */
	public static String overrideEmptyUserWhenWebAuthDisable(String user) {
		if (StringUtils.isEmpty(user) && !Web.get().authIsOn()) {
			return null;
		}
		return user;
	}
}
