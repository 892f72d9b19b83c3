/*
 * Serves event listings and counts over a time interval, writing JSON straight to the response
 * stream and returning an empty string on success. QueriesInterval splits the interval into days;
 * each day's events come from getEventList, are filtered to the interval, then counted or
 * collected up to a limit for EventSenderHelper.
 */
package io.lornelix.monitor.services;

import io.lornelix.monitor.WebUtils;
import io.lornelix.server.events.EventInfo;
import io.lornelix.server.events.EventList;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.json.stream.JsonGenerator;

import spark.Response;

public class EventsService {

	/**
	 * Forward passes ascending = false, so events come newest first by end time, reading the last
	 * day first.
	 */
	public String getEventsForward(String user, Response res, String startTime, String endTime, String limit) {
		return getEvents(user, res, startTime, endTime, limit, false);
	}

	public String getEventsBackward(String user, Response res, String startTime, String endTime, String limit) {
		return getEvents(user, res, startTime, endTime, limit, true);
	}

	/**
	 * Counts the in-interval events of each day in the interval, with no limit, so the 0 passed
	 * as the limit is not used.
	 */
	public String getEventsCount(String user, Response res, String startTime, String endTime) {
		final QueriesInterval qry = new QueriesInterval();
		qry.build(startTime, endTime, "0");
		long count = 0;
		try (final OutputStream os = WebUtils.getOutputStream(res);
				final JsonGenerator json = WebUtils.buildJsonGenerator(os)) {
			for (int i = 0; i < qry.getNbDays(); i++) {
				// Null skips the copy and sort, since only the count is needed.
				final Collection<EventInfo> list = getEventList(user, qry.getDay(i), null);
				count += list.stream().filter(info -> info.isBetween(qry.getStart(), qry.getEnd())).count();
			}
			json.writeStartObject();
			json.write("count", count);
			json.writeEnd();
			json.close();
			os.flush();
		} catch (NumberFormatException | IOException ex) {
			return WebUtils.generateError(ex);
		}
		return "";
	}

	private String getEvents(String user, Response res, String startTime, String endTime, String limit,
			boolean ascending) {
		final QueriesInterval qry = new QueriesInterval();
		qry.build(startTime, endTime, limit);

		try (final OutputStream os = WebUtils.getOutputStream(res);
				final JsonGenerator json = WebUtils.buildJsonGenerator(os)) {
			final List<EventInfo> infos = new ArrayList<>();
			for (int i = 0; i < qry.getNbDays(); i++) {
				// For descending order the day index runs backwards: with 3 days, i = 0, 1, 2
				// reads days 2, 1, 0.
				final Collection<EventInfo> list = getEventList(user, qry.getDay(ascending ? i : qry.getNbDays() - 1 - i), ascending);
				list.removeIf(info -> !info.isBetween(qry.getStart(), qry.getEnd()));
				// Each day is sorted on its own, and days come in the same order, the last day first
				// for desc. The limit counts running and finished events together.
				addToList(infos, list, qry.getLimit());
			}
			EventSenderHelper.sendEvents(infos, json);
		} catch (NumberFormatException | IOException ex) {
			return WebUtils.generateError(ex);
		}
		return "";
	}

	/**
	 * Stops once infos holds limit entries; since it runs once per day, later days add nothing
	 * after that, and a limit of 0 or less leaves the list empty.
	 */
	private void addToList(Collection<EventInfo> infos, Collection<EventInfo> toAdd, long limit) {
		for (EventInfo qi : toAdd) {
			if (infos.size() >= limit)
				return;
			infos.add(qi);
		}
	}

	public Collection<EventInfo> getEventList(String user, String date, Boolean ascending) {
		// A limited user gets an empty list, so the listing is empty and the count is 0.
		if (WebUtils.isLimitedUser(user))
			return new ArrayList<>();
		final Collection<EventInfo> all = EventList.getEvents(date);
		// Null returns the collection from EventList.getEvents unsorted; the sorted branches copy
		// it first, so the removeIf in getEvents only touches the copy.
		if (ascending == null)
			return all;
		final ArrayList<EventInfo> list = new ArrayList<>();
		list.addAll(all);
		if (ascending)
			list.sort((q1, q2) -> Long.compare(q1.getEndTime(), q2.getEndTime()));
		else
			list.sort((q1, q2) -> Long.compare(q2.getEndTime(), q1.getEndTime()));
		return list;
	}

}
