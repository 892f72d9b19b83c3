/*
 * An eagerly built singleton. Each notify method asks AtlasFactory for a connector at call time,
 * does nothing when there is none, and otherwise forwards the table or view. createPropeties
 * builds the user, masked statement and time that the creation notices carry.
 */
package io.lornelix.atlas;

import io.lornelix.VTable;
import io.lornelix.View;
import io.lornelix.jdbc.Drivers;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Tells Atlas about the tables and views created and dropped, when Atlas is enabled. A failure of
 * Atlas is logged and never fails the operation.
 */
public class AtlasBridge {

	private final static Logger LOGGER = LogManager.getLogger(AtlasBridge.class);

	private static final AtlasBridge INSTANCE = new AtlasBridge();

	private AtlasBridge() {
	}

	public static AtlasBridge getInstance() {
		return INSTANCE;
	}

	/**
	 * The statement is kept with its passwords masked.
	 */
	public AtlasProperties createPropeties(String user, String statement) {
		// The time taken is when the properties are built, not when Atlas is notified. A null
		// statement stays null.
		return new AtlasProperties(user, statement == null ? null : Drivers.maskPassword(statement), System.currentTimeMillis());
	}

	public void notifyTableCreation(VTable vTable, AtlasProperties props) {
		// The connector is looked up on each call, not kept.
		AtlasConnector c = AtlasFactory.getInstance().getConnector();
		if (c != null) {
			try {
				c.notifyTableCreation(vTable, props);
			} catch (RuntimeException e) {
				LOGGER.error("Unable to notify Atlas of the creation of " + vTable.getFullName(), e);
			}
		}
	}

	public void notifyTableDeletion(VTable vTable) {
		AtlasConnector c = AtlasFactory.getInstance().getConnector();
		if (c != null) {
			try {
				c.notifyTableDeletion(vTable);
			} catch (RuntimeException e) {
				LOGGER.error("Unable to notify Atlas of the deletion of " + vTable.getFullName(), e);
			}
		}
	}

	public void notifyViewCreation(View view, AtlasProperties props) {
		AtlasConnector c = AtlasFactory.getInstance().getConnector();
		if (c != null) {
			try {
				c.notifyViewCreation(view, props);
			} catch (RuntimeException e) {
				LOGGER.error("Unable to notify Atlas of the creation of " + view.getFullName(), e);
			}
		}
	}

	public void notifyViewDeletion(View view) {
		AtlasConnector c = AtlasFactory.getInstance().getConnector();
		if (c != null) {
			try {
				c.notifyViewDeletion(view);
			} catch (RuntimeException e) {
				LOGGER.error("Unable to notify Atlas of the deletion of " + view.getFullName(), e);
			}
		}
	}
}
