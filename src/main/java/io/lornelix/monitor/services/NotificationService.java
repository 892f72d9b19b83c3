/*
 * Builds JSON answers about notifications and raises notifications for deprecated configuration
 * properties. computeInvalidProperties checks the properties that are set and yields one message
 * per deprecated key. notifyInvalidProperties turns each of those messages into a notification,
 * and refresh runs it before answering. writeNotifications filters the current list by user and
 * time and tracks the newest appearance, which getNotificationsSince takes back as its time.
 */
package io.lornelix.monitor.services;

import io.lornelix.VTable;
import io.lornelix.conf.ConfigurationProperties;
import io.lornelix.conf.DeprecatedProperties;
import io.lornelix.monitor.WebUtils;
import io.lornelix.server.events.Notification;
import io.lornelix.server.events.NotificationConfiguration;
import io.lornelix.server.events.NotificationList;
import io.lornelix.server.events.NotificationWatcher;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;

import javax.json.Json;
import javax.json.stream.JsonGenerator;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Serves the notifications that notifications.json defines, and raises the ones about deprecated
 * properties of lornelix.conf.
 */
public class NotificationService {

	/**
	 * Passes a message for each deprecated property set in lornelix.conf to out.
	 *
	 * @return the properties with their message
	 */
	public static Map<String, String> computeInvalidProperties(Consumer<String> out) {
		// TreeMap and TreeSet keep both the returned map and the messages passed to out in
		// alphabetical key order.
		final Map<String, String> invalid = new TreeMap<>();
		for (String key : new TreeSet<>(ConfigurationProperties.getProperties().stringPropertyNames())) {
			if (!DeprecatedProperties.isPropertyDeprecated(key)) {
				continue;
			}
			final String message;
			// The kinds are tried in this order, so a key listed as renamed gets the rename
			// message even if it is also in another map.
			if (DeprecatedProperties.renamedProperties().containsKey(key)) {
				message = "Property '" + key + "' is deprecated, use '" + DeprecatedProperties.renamedProperties().get(key) + "' instead.";
			} else if (DeprecatedProperties.migratedProperties().containsKey(key)) {
				message = "Property '" + key + "' is deprecated, it is replaced by '" + DeprecatedProperties.migratedProperties().get(key) + "'.";
			} else if (DeprecatedProperties.removedProperties().containsKey(key)) {
				message = "Property '" + key + "': " + DeprecatedProperties.removedProperties().get(key);
			} else {
				message = "Property '" + key + "': " + DeprecatedProperties.warningProperties().get(key);
			}
			invalid.put(key, message);
			out.accept(message);
		}
		return invalid;
	}

	/**
	 * Raises a DEPRECATED_PARAMETER notification for each deprecated property (primary master
	 * only).
	 */
	static void notifyInvalidProperties() {
		// The consumer ignores the messages; only the returned map is used here.
		computeInvalidProperties(m -> {
		}).forEach((key, message) -> {
			final Notification notif = NotificationList.create(Notification.NotificationType.DEPRECATED_PARAMETER);
			// create can return null, in which case that property raises nothing.
			if (notif != null) {
				notif.setSubtitle(key);
				notif.setMessage(message);
				NotificationList.add(notif);
			}
		});
	}

	public String getNotifications(String user) {
		// A time of 0 keeps every notification whose last appearance is not negative.
		return writeNotifications(user, 0L);
	}

	/**
	 * The notifications seen at or after time (epoch milliseconds).
	 */
	public String getNotificationsSince(String user, String time) {
		// isParsable also accepts decimals such as "12.5", which Long.parseLong rejects. The
		// second check catches those and numbers beyond the long range, with the same message.
		if (!NumberUtils.isParsable(time)) {
			return WebUtils.generateError("Parameter time is not a number");
		}
		final long since;
		try {
			since = Long.parseLong(time);
		} catch (NumberFormatException e) {
			return WebUtils.generateError("Parameter time is not a number");
		}
		return writeNotifications(user, since);
	}

	/**
	 * Checks again, then answers every notification.
	 */
	public String refresh(String user) {
		// Deprecated properties are raised first, so the answer below already holds them.
		notifyInvalidProperties();
		NotificationWatcher.getInstance().asyncComputeNotificationIfOutdated();
		return getNotifications(user);
	}

	/**
	 * The level, hints and parameters of each notification type.
	 */
	public String getParameters() {
		final StringWriter sw = new StringWriter();
		try (JsonGenerator json = Json.createGenerator(sw)) {
			json.writeStartArray();
			for (Notification.NotificationType type : Notification.NotificationType.values()) {
				// Read for each type; the level is written only when the type has one.
				final NotificationConfiguration conf = NotificationConfiguration.getInstance();
				json.writeStartObject();
				json.write("type", type.name());
				if (conf.getLevel(type) != null) {
					json.write("level", conf.getLevel(type).name());
				}
				json.writeStartArray("hints");
				conf.getHints(type).forEach(h -> json.write(h.name()));
				json.writeEnd();
				json.writeStartObject("parameters");
				// Each parameter becomes one member named after its key.
				conf.getParameters(type).forEach(json::write);
				json.writeEnd();
				json.writeEnd();
			}
			json.writeEnd();
		} catch (Exception ex) {
			return WebUtils.generateError(ex);
		}
		return sw.toString();
	}

	/**
	 * Limited users get none; a notification on a table is only shown to who may see the table.
	 */
	private String writeNotifications(String user, long since) {
		final StringWriter sw = new StringWriter();
		try (JsonGenerator json = Json.createGenerator(sw)) {
			final List<Notification> list = new ArrayList<>();
			// A limited user still gets a well-formed object, with no notifications and last 0.
			if (!WebUtils.isLimitedUser(user)) {
				for (Notification n : NotificationList.getCurrent().getList()) {
					final VTable vt = n.getVTable();
					// The time bound is inclusive, and notifications with no table pass the
					// visibility check.
					if (n.getLastAppearance() >= since && (vt == null || WebUtils.doShow(vt, user))) {
						list.add(n);
					}
				}
			}
			// last is the newest last appearance written, or 0 when none is. For appearances 1000
			// and 1500 it is 1500. Passing 1500 back as time returns that notification again,
			// because the bound is inclusive.
			long last = 0;
			json.writeStartObject();
			json.writeStartArray("notifications");
			for (Notification n : list) {
				last = Math.max(last, n.getLastAppearance());
				write(n, json);
			}
			json.writeEnd();
			json.write("last", last);
			json.writeEnd();
		} catch (Exception ex) {
			return WebUtils.generateError(ex);
		}
		return sw.toString();
	}

	/**
	 * subtitle and index are always written; level, message, trigger and threshold are left out
	 * when null.
	 */
	private static void write(Notification n, JsonGenerator json) {
		json.writeStartObject();
		json.write("type", n.getType().name());
		if (n.getLevel() != null) {
			json.write("level", n.getLevel().name());
		}
		json.writeStartArray("hints");
		n.getHints().forEach(h -> json.write(h.name()));
		json.writeEnd();
		json.write("subtitle", n.getSubtitle());
		json.write("index", n.getIndexName());
		if (n.getMessage() != null) {
			json.write("message", n.getMessage());
		}
		if (n.getTrigger() != null) {
			json.write("trigger", n.getTrigger());
		}
		if (n.getThreshold() != null) {
			json.write("threshold", n.getThreshold());
		}
		json.write("first", n.getFirstAppearance());
		json.write("last", n.getLastAppearance());
		json.writeEnd();
	}
}
