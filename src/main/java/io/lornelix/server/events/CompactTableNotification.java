/*
 * Flags virtual tables whose underlying tables carry many deleted rows, by raising a WARNING
 * notification for each one above a threshold. compute walks every virtual table of every schema
 * through notifyEvent and then calls clean. noMoreValid runs the same checkSize test later to
 * decide whether a stored notification still applies. The threshold is a static field, so a change
 * made through setParameter applies to every instance.
 */
package io.lornelix.server.events;

import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;

import java.util.OptionalDouble;

/**
 * Trigger a notification event when a table requires to be compacted
 */
public class CompactTableNotification implements INotification<VTable> {

	public static final String NEED_COMPACTION = "need_compaction";
	
	// If the ratio of deleted indexes/indexes is greater than this, then notify user
	public static float RATIO_NEED_COMPACTION = 0.4f;
	
	@Override
	public void compute() {
		Schemas.getAll().stream().forEach(schema -> detectTableNeedCompact(schema));
		clean();
	}

	@Override
	public void notifyEvent(VTable table) {
		Notification.NotificationLevel lvl = checkSize(table);
		if (lvl == null)
			return;

		// Add a new notification
		Notification n = NotificationList.create(Notification.NotificationType.NEED_COMPACTION);
		if (n == null)
			return;

		n.setLevel(lvl);
		n.setSubtitle(table);
		n.setThreshold(RATIO_NEED_COMPACTION);
		n.setTrigger(getAverageRatioForTable(table));
		NotificationList.add(n);
	}

	@Override
	public void setParameter(final String key, final String value) {
		switch (key) {
		case NEED_COMPACTION:
			// A value that is not a number makes parseFloat throw NumberFormatException, and the
			// threshold keeps its old value.
			RATIO_NEED_COMPACTION = Float.parseFloat(value);
			break;

		default:
			throw new IllegalArgumentException("Invalid parameter '" + key + "' given to CompactTableNotification");
		}
	}

	@Override
	public boolean noMoreValid(final Notification n) {
		if (n.getType() != Notification.NotificationType.NEED_COMPACTION)
			return false;

		final VTable table = n.getVTable();
		if (table == null)
			// table has been deleted ? remove the notification
			return true;

		final Notification.NotificationLevel lvl = checkSize(table);
		// checkSize returns only WARNING or null, so the notification is dropped once the ratio
		// falls to the threshold or below.
		if (lvl != n.getLevel())
			return true;

		return false;
	}

	private void detectTableNeedCompact(final Schema schema) {
		schema.getAllVTables().stream().forEach(table -> notifyEvent(table));
	}

	public static Notification.NotificationLevel checkSize(final VTable table) {
		final float ratio = getAverageRatioForTable(table);
		if (ratio > RATIO_NEED_COMPACTION)
			return Notification.NotificationLevel.WARNING;
		return null;
	}

	private static float getAverageRatioForTable(final VTable table) {
		// Views and virtual tables without underlying tables score 0, so they never warn.
		if (table.getTables().isEmpty() || table.isView())
			return 0;
		final OptionalDouble average = table.getTables().stream()
				.mapToDouble(CompactTableNotification::getRatioForIndex).average();
		return (float) average.orElse(0);
	}

	private static float getRatioForIndex(final Table table) {
		final long nb = table.getCount();
		final long deleted = table.getDeletedCount();
		// An empty table with deletions counts as fully deleted. Count 10 with 4 deleted gives
		// 0.4, which does not exceed the default 0.4. Two tables at 0.2 and 0.8 average 0.5 and do
		// warn.
		if (nb == 0)
			return deleted > 0 ? 1 : 0;
		return (float) deleted / nb;
	}

}
