package io.lornelix.monitor.services;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

/**
 * Helpers for the requests that describe an external database.
 */
public class LoadAssistantService {

	/**
	 * The members of the request other than the excluded ones, as JDBC parameters in their order:
	 * strings as they are, other values as their JSON text, null values left out.
	 */
	public static Map<String, String> extractJDBCParameters(JsonObject json, String... excluded) {
		final Set<String> skip = new HashSet<>(Arrays.asList(excluded));
		final Map<String, String> parameters = new LinkedHashMap<>();
		for (Map.Entry<String, JsonValue> entry : json.entrySet()) {
			final JsonValue value = entry.getValue();
			if (skip.contains(entry.getKey()) || value.getValueType() == JsonValue.ValueType.NULL) {
				continue;
			}
			parameters.put(entry.getKey(), value instanceof JsonString ? ((JsonString) value).getString() : value.toString());
		}
		return parameters;
	}
}
