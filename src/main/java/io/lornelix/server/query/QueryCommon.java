/*
 * Runs one node query over its table's indexes and ends it once. Each core task of userExecute
 * waits until the sub-query tables are filled, calls beforeUserExecute, and then either runs the
 * single-core path or walks its share of the indexes, handing each one to executeQueryIndex under
 * its read lock. checkStatus is called between steps, so a kill is noticed there and stops that
 * core's work. The subclass hooks run in a fixed order: customCheckStatus during the work, then
 * customEndQuery only when there is no error, then customEnd, then customClearQuery.
 */
package io.lornelix.server.query;

import io.lornelix.Index;
import io.lornelix.KillQueryManager;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.conf.ConfMonitoringOptions;
import io.lornelix.exec.Executor;
import io.lornelix.metric.MetricFactory;
import io.lornelix.metric.QueryIdentifier;
import io.lornelix.metric.QueryResultSize;
import io.lornelix.server.Cluster;
import io.lornelix.tree.SQL;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A query of a request on this node: run on every core over the partitions of its table (or on
 * one core when it reads elsewhere), then ended once: results sent, memory freed.
 */
public abstract class QueryCommon extends AbstractQuery {

    private static final Logger LOGGER = LogManager.getLogger(QueryCommon.class);

    protected final SQL sql;
    protected final int subId;
    private final int imaster;
    protected final QueryResultSize tempSizeChecker;
    protected final QueryResultSize resultSizeChecker;
    protected final QueryMetrics metrics = new QueryMetrics();
    protected final boolean printQueryMetrics = ConfMonitoringOptions.PRINT_QUERY_METRICS.getBoolean();
    /**
     * Taken at construction, so the time that printMetrics prints also covers queueing and the
     * wait for sub-queries.
     */
    private final long start = System.nanoTime();

    protected QueryCommon(SQL sql, int queryId, int subId, int imaster) {
        super(queryId);
        this.sql = sql;
        this.subId = subId;
        this.imaster = imaster;
        // Both checkers are registered under the query and sub-query ids, and end() cleans them
        // whatever the outcome.
        this.resultSizeChecker = MetricFactory.registerQueryResult(queryId, subId, QueryIdentifier.Type.QUERY);
        this.tempSizeChecker = MetricFactory.registerQueryResult(queryId, subId, QueryIdentifier.Type.TEMPORARY);
    }

    public SQL getSql() {
        return sql;
    }

    public int getMasterNodeId() {
        return imaster;
    }

    public boolean isAddIndex() {
        return false;
    }

    /**
     * Killed by its own kill context or by a kill of its request.
     */
    @Override
    public boolean isKilled() {
        // The manager is asked by the unique id only, so a kill of the request reaches every
        // sub-query that shares that id.
        return super.isKilled() || KillQueryManager.getInstance().isKilled(getUniqueId());
    }

    @Override
    public KillQueryManager.KillContext getKillContext() {
        KillQueryManager.KillContext context = super.getKillContext();
        // A context of its own takes precedence; otherwise the manager's context for the id is
        // used, which may be null.
        return context != null ? context : KillQueryManager.getInstance().getKilled(getUniqueId());
    }

    /**
     * Stops the work of a killed query.
     */
    protected void handleKill() {
        KillQueryManager.KillContext context = getKillContext();
        // A kill without any context still stops the work, under a USER reason made here.
        throw new KillQueryManager.KillException(context != null ? context
                : new KillQueryManager.KillContext(getUniqueId(), KillQueryManager.KillReason.USER, "Query killed"));
    }

    protected void checkStatus() {
        if (isKilled()) {
            handleKill();
        }
        // The kill check comes first, so subclass checks never run on a killed query.
        customCheckStatus();
    }

    /**
     * Temporary tables of the request count in its memory.
     */
    protected boolean isTrashable(VTable table) {
        return table != null && table.isTemporaryTable();
    }

    protected long getMaximumSize() {
        // The larger of the two maxima, not their sum.
        return Math.max(resultSizeChecker.getAllMaximum(), tempSizeChecker.getAllMaximum());
    }

    protected void printMetrics() {
        if (printQueryMetrics && LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("[%d,%d] %s in %d ms: %s", getUniqueId(), subId, getClass().getSimpleName(),
                                      (System.nanoTime() - start) / 1_000_000L, metrics));
        }
    }

    void beforeSubmit() {
        // Registered before submission so that a kill can reach it; end() removes it.
        KillQueryManager.getInstance().register(this);
    }

    abstract void beforeUserExecute() throws IOException;

    abstract void executeQueryOnOneCore() throws IOException;

    abstract boolean needOneCoreExecution();

    protected abstract void executeQueryIndex(Table table, Index index) throws IOException;

    protected abstract void customCheckStatus();

    protected abstract void customEndQuery() throws IOException;

    protected abstract void customEnd();

    protected abstract void customClearQuery();

    int coreCount() {
        // A single-core query gets one task; any other gets one task per configured core.
        return needOneCoreExecution() ? 1 : Queries.NB_CORES;
    }

    @Override
    public void userExecute(int iCore) throws IOException {
        try {
            waitSubQueries();
            beforeUserExecute();
            if (needOneCoreExecution()) {
                executeQueryOnOneCore();
                return;
            }
            Table table = sql.getTable();
            if (table == null) {
                return;
            }
            table.loadIfNeed();
            Index[] indexes = table.getIndexes();
            // The indexes are striped over the cores: with 4 cores, core 1 takes indexes 1, 5, 9
            // and so on, so each index is read by exactly one core. A null array means no work.
            for (int i = iCore; indexes != null && i < indexes.length; i += Queries.NB_CORES) {
                checkStatus();
                Index index = indexes[i];
                // Checked before unswapData, so the metric records that the index was swapped out
                // when it was reached.
                if (index.isSwapped()) {
                    metrics.setUseBigIndex();
                }
                // The lock is held through unswapping, row-id setup and the query itself, and the
                // finally releases it even when a kill exception passes through.
                index.readLock();
                try {
                    index.unswapData();
                    index.initRowIds();
                    executeQueryIndex(table, index);
                } finally {
                    index.readUnlock();
                }
            }
        } catch (KillQueryManager.KillException e) {
            // A kill on this core becomes the query error, so end() skips customEndQuery; any
            // other exception propagates.
            setError(e.getMessage());
        }
    }

    /**
     * The rows of the sub-queries fill their tables before this query reads them.
     */
    private void waitSubQueries() {
        // The loop has no time limit and ends only when the sub-queries complete or when
        // checkStatus throws on a kill.
        while (!sql.subQueriesCompleted()) {
            checkStatus();
            Executor.pause(5L);
        }
    }

    /**
     * Once every core has ended: the query ends, sends what it owes, and frees its memory.
     */
    @Override
    protected synchronized void end() {
        try {
            // A kill seen only here, not raised in any core, still turns into the error message.
            if (error == null && isKilled() && getKillContext() != null) {
                error = getKillContext().getMessage();
            }
            if (error == null) {
                customEndQuery();
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Query " + getUniqueId() + "," + subId + " failed to end", e);
            if (error == null) {
                // An earlier error is kept; a failure while ending sets one only if none exists,
                // so customEnd reports it.
                error = e.getMessage() == null ? e.toString() : e.getMessage();
            }
        } finally {
            try {
                // The nested finally makes the clean-up below run even if customEnd throws.
                customEnd();
            } finally {
                customClearQuery();
                resultSizeChecker.cleanAll();
                tempSizeChecker.cleanAll();
                KillQueryManager.getInstance().remove(this);
                if (subId == 0) {
                    // the rows of its sub-queries can no longer come
                    Cluster.getInstance().getRequestManager().clearRequest(getUniqueId());
                }
                // Decrements the running count for the id, so isQueryRunning turns false once
                // every started query of the request has ended.
                Queries.ended(this);
                super.end();
            }
        }
    }
}
