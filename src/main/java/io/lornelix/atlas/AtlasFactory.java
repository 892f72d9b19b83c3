package io.lornelix.atlas;

import io.lornelix.conf.ConfPreviewOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the Atlas connector from the options (atlas.enable, atlas.user, atlas.password) and the
 * Atlas client settings: atlas.rest.address in atlas-application.properties, read from the
 * directory of the atlas.conf system property, else from the classpath.
 */
public class AtlasFactory {

	private final static Logger LOGGER = LogManager.getLogger(AtlasFactory.class);

	static final String PROPERTIES_FILE = "atlas-application.properties";
	static final String ADDRESS_KEY = "atlas.rest.address";

	private static final AtlasFactory INSTANCE = new AtlasFactory();

	private volatile AtlasConnector connector;
	private volatile boolean configured;

	private AtlasFactory() {
	}

	public static AtlasFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * Reads the Atlas options again: a connector when Atlas is enabled and has an address, none
	 * otherwise.
	 */
	public synchronized void updateConfig() {
		if (!ConfPreviewOptions.ATLAS_ENABLE.getBoolean()) {
			connector = null;
			configured = true;
			return;
		}
		String address = readAddress();
		if (address == null) {
			LOGGER.error("Atlas is enabled but no " + ADDRESS_KEY + " is set in " + PROPERTIES_FILE + ".");
			connector = null;
			configured = true;
			return;
		}
		connector = new AtlasConnector(address, ConfPreviewOptions.ATLAS_USER.getString(), ConfPreviewOptions.ATLAS_PASSWORD.getString());
		configured = true;
		LOGGER.info("Atlas connector on " + address);
	}

	/**
	 * The connector, or null when Atlas is off.
	 */
	public AtlasConnector getConnector() {
		if (!configured) {
			updateConfig();
		}
		return connector;
	}

	public WarehouseImporter getWarehouseImporter() {
		AtlasConnector c = getConnector();
		if (c == null) {
			throw new IllegalStateException("Atlas is not enabled (atlas.enable, and " + ADDRESS_KEY + " in " + PROPERTIES_FILE + ").");
		}
		return new WarehouseImporter(c);
	}

	static String readAddress() {
		Properties props = new Properties();
		try {
			String dir = System.getProperty("atlas.conf");
			File file = dir == null ? null : new File(dir, PROPERTIES_FILE);
			if (file != null && file.isFile()) {
				try (InputStream in = new FileInputStream(file)) {
					props.load(in);
				}
			} else {
				try (InputStream in = AtlasFactory.class.getClassLoader().getResourceAsStream(PROPERTIES_FILE)) {
					if (in != null) {
						props.load(in);
					}
				}
			}
		} catch (IOException e) {
			LOGGER.error("Unable to read " + PROPERTIES_FILE, e);
		}
		String address = props.getProperty(ADDRESS_KEY);
		if (address == null || address.trim().isEmpty()) {
			return null;
		}
		// Atlas lists its servers separated by commas: the first one is used.
		return address.split(",")[0].trim();
	}
}
