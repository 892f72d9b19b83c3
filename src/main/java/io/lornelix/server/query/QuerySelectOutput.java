package io.lornelix.server.query;

import io.lornelix.server.net.ChannelsManager;
import io.lornelix.server.net.stream.output.OutputStreamService;
import io.lornelix.tree.SQL;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The stream of a select query's rows to its master: plain rows, or groups for a grouped select.
 */
class QuerySelectOutput {

    private final OutputStream stream;
    private final AtomicLong lineCount = new AtomicLong();

    private QuerySelectOutput(OutputStream stream) {
        this.stream = stream;
    }

    static QuerySelectOutput createQuerySelectOutput(SQL sql, int imaster, int queryId, int subId) {
        OutputStream stream = OutputStreamService.instance().openSelectStream(
                ChannelsManager.instance().getNodeChannel(imaster), queryId, subId, sql.isGroup());
        return new QuerySelectOutput(stream);
    }

    /**
     * One record; records of several cores never interleave.
     */
    synchronized void write(byte[] record) throws IOException {
        stream.write(record);
        lineCount.incrementAndGet();
    }

    long lineCount() {
        return lineCount.get();
    }

    synchronized void close() throws IOException {
        stream.close();
    }
}
