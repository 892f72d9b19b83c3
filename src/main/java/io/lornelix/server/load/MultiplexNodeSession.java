/*
 * Spreads the inserts for one node over several sessions, picking one by partition index, and
 * closes all of them together.
 */
package io.lornelix.server.load;

import io.lornelix.Table;

import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class MultiplexNodeSession implements LoadSession.NodeSession {

    private final LoadSession.NodeSession[] sessions;

    MultiplexNodeSession(LoadSession.NodeSession[] sessions) {
        this.sessions = sessions;
    }

    @Override
    public void sendInsert(int iPart, Table table, int tableId, Object[] dims, Object[] values, Object[] aggregates, Object[] countDistinct, long nbRows) throws IOException {
        // The same partition always goes to the same session: with 16 sessions, partition 21 goes
        // to session 5. iPart must not be negative, or the index would be negative.
        LoadSession.NodeSession session = sessions[iPart % sessions.length];
        session.sendInsert(iPart, table, tableId, dims, values, aggregates, countDistinct, nbRows);
    }

    @Override
    public void close() throws IOException {
        for (LoadSession.NodeSession session : sessions) {
            // Each session is closed quietly, so a failure in one still lets the rest close.
            IOUtils.closeQuietly(session);
        }
    }
}
