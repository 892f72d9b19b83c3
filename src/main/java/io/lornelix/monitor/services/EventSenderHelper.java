/*
 * Writes a list of events as one JSON object: finished events go in a reqs array and running ones
 * in a runnings array, each in list order, and a last field holds the greatest end time seen in
 * either.
 */
package io.lornelix.monitor.services;

import io.lornelix.server.events.EventInfo;

import java.io.IOException;
import java.util.List;

import javax.json.stream.JsonGenerator;

public class EventSenderHelper {

	static void sendEvents(List<EventInfo> qlist, JsonGenerator js) throws IOException {
		js.writeStartObject();
		js.writeStartArray("reqs");
		// Starts at 0, so an empty list, or one whose end times are all zero or negative, yields
		// last = 0.
		long last = 0;
		for (EventInfo req : qlist) {
			if (req.isRunning())
				continue;
			last = req.getEndTime() > last ? req.getEndTime() : last;
			sendEvent(req, js);
		}
		js.writeEnd();
		js.writeStartArray("runnings");
		for (EventInfo req : qlist) {
			if (!req.isRunning())
				continue;
			last = req.getEndTime() > last ? req.getEndTime() : last;
			sendEvent(req, js);
		}
		js.writeEnd();
		js.write("last", last);
		js.writeEnd();
	}

	static void sendEvent(EventInfo req, JsonGenerator js) throws IOException {
		js.writeStartObject();
		js.write("type", req.getType().name());
		js.write("date", req.getStartTime());
		js.write("duration", req.getDuration());
		if (req.getComment() != null)
			js.write("comment", req.getComment());
		js.writeEnd();
	}
}
