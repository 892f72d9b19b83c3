/*
 * Loads once and lazily, at the first getInstance, from the class-path resource. Each entry of the
 * notifications array sets the level, hints and parameters of one type. A missing resource leaves
 * the maps empty. A read error leaves them partly filled, because read stores each entry as it
 * goes. For types the file does not name, getLevel returns null, while the hint and parameter
 * getters return empty collections.
 */
package io.lornelix.server.events;

import io.lornelix.server.events.Notification.NotificationHint;
import io.lornelix.server.events.Notification.NotificationLevel;
import io.lornelix.server.events.Notification.NotificationType;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Level, hints and check parameters of each notification type, read from notifications.json.
 */
public final class NotificationConfiguration {

    private static final Logger LOGGER = LogManager.getLogger(NotificationConfiguration.class);
    static final String RESOURCE = "notifications.json";

    private final Map<NotificationType, NotificationLevel> levels = new EnumMap<>(NotificationType.class);
    private final Map<NotificationType, Set<NotificationHint>> hints = new EnumMap<>(NotificationType.class);
    private final Map<NotificationType, Map<String, String>> parameters = new EnumMap<>(NotificationType.class);

    /**
     * The JVM initializes Holder on the first access to INSTANCE, so load runs once and threads
     * that call at the same time all see the same instance.
     */
    private static final class Holder {
        private static final NotificationConfiguration INSTANCE = load();
    }

    private NotificationConfiguration() {
    }

    public static NotificationConfiguration getInstance() {
        return Holder.INSTANCE;
    }

    private static NotificationConfiguration load() {
        NotificationConfiguration configuration = new NotificationConfiguration();
        try (InputStream in = NotificationConfiguration.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            // getResourceAsStream returns null when the resource is not on the class path.
            if (in == null) {
                LOGGER.error(RESOURCE + " not found, notifications have no level");
                return configuration;
            }
            try (JsonReader reader = Json.createReader(in)) {
                configuration.read(reader.readObject());
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Unable to read " + RESOURCE, e);
        }
        return configuration;
    }

    void read(JsonObject root) {
        for (JsonValue value : root.getJsonArray("notifications")) {
            JsonObject entry = value.asJsonObject();
            // The type is required: getString throws when the key is absent, and valueOf throws on
            // an unknown name. A type listed twice takes its values from the later entry.
            NotificationType type = NotificationType.valueOf(entry.getString("type"));
            // An entry with no level gets INFO.
            levels.put(type, NotificationLevel.valueOf(entry.getString("level", NotificationLevel.INFO.name())));
            Set<NotificationHint> typeHints = EnumSet.noneOf(NotificationHint.class);
            if (entry.containsKey("hints")) {
                entry.getJsonArray("hints").getValuesAs(JsonString.class)
                        .forEach(hint -> typeHints.add(NotificationHint.valueOf(hint.getString())));
            }
            // A type with no hints gets an empty set rather than no entry.
            hints.put(type, typeHints);
            Map<String, String> typeParameters = new LinkedHashMap<>();
            if (entry.containsKey("parameters")) {
                entry.getJsonObject("parameters").forEach((key, parameter) -> typeParameters.put(key,
                        parameter instanceof JsonString ? ((JsonString) parameter).getString() : parameter.toString()));
            }
            parameters.put(type, typeParameters);
        }
    }

    public NotificationLevel getLevel(NotificationType type) {
        return levels.get(type);
    }

    public Set<NotificationHint> getHints(NotificationType type) {
        return hints.getOrDefault(type, Collections.emptySet());
    }

    public Map<String, String> getParameters(NotificationType type) {
        return parameters.getOrDefault(type, Collections.emptyMap());
    }
}
