/*
 * Spreads inserts over several sessions by partition number, so every row of a given partition
 * goes through the same session; with 4 sessions, partition 6 goes to session 2.
 */
package io.lornelix.server.query;

import java.io.IOException;

import org.apache.commons.io.IOUtils;

class MultiplexNodeSession implements AddIndexSession.NodeSession {

	private final AddIndexSession.NodeSession[] sessions;

	MultiplexNodeSession(AddIndexSession.NodeSession[] sessions) {
		this.sessions = sessions;
	}

	@Override
	public void sendInsert(int iPart, Object[] dims, Object[] values, Object[] aggregates, Object[] countDistinct, long nbRows) throws IOException {
		AddIndexSession.NodeSession session = this.sessions[iPart % sessions.length];
		session.sendInsert(iPart, dims, values, aggregates, countDistinct, nbRows);
	}

	@Override
	public void close() throws IOException {
		for (AddIndexSession.NodeSession session : this.sessions) {
			// Closed quietly so a failing session does not stop the others from being closed.
			IOUtils.closeQuietly(session);
		}
	}
}
