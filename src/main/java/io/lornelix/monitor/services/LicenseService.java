/*
 * Activates the cluster licence through Master and reports its state as JSON. A successful
 * activation answers the same object as getStatus, so the caller sees the new state at once, while
 * a refused licence or an I/O failure is answered as an error.
 */
package io.lornelix.monitor.services;

import io.lornelix.commons.license.License;
import io.lornelix.commons.license.LicenseException;
import io.lornelix.commons.license.LicenseInformations;
import io.lornelix.monitor.WebUtils;
import io.lornelix.server.Master;

import java.io.IOException;
import java.io.StringWriter;

import javax.json.Json;
import javax.json.stream.JsonGenerator;

/**
 * The licence of the cluster: its activation and its state.
 */
public class LicenseService {

	/**
	 * Activates the licence of the content; a refused licence answers the refusal.
	 */
	public String activate(String content) {
		try {
			Master.get().activateLicense(content);
		} catch (LicenseException | IOException ex) {
			return WebUtils.generateError(ex);
		}
		// Reached only when activation did not throw.
		return getStatus();
	}

	public String getStatus() {
		final StringWriter sw = new StringWriter();
		try (JsonGenerator builder = Json.createGenerator(sw)) {
			final License license = Master.get().getLicense();
			final LicenseInformations status = Master.get().getLicenseStatus();
			builder.writeStartObject();
			// False both when there is no licence at all and when it is no longer validated.
			builder.write("valid", license != null && license.stillValidated());
			builder.write("limitedTables", status.getLimitedTables());
			builder.write("limitedLines", status.getLimitedLines());
			builder.writeEnd();
		} catch (IOException ex) {
			return WebUtils.generateError(ex);
		}
		return sw.toString();
	}
}
