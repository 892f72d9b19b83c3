package io.lornelix.server.query;

import io.lornelix.Index;
import io.lornelix.Table;
import io.lornelix.column.Bucket;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.message.DeleteQueryFinishedNotification;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Values;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.roaringbitmap.RoaringBitmap;

/**
 * The delete of one index on this node. The keys whose dimensions match the where lose their
 * aggregates in the current copy (visible at the next commit, undone by a rollback); where the
 * index stores lines, the lines of those keys that the where keeps are added back, and the others
 * are removed from the buckets at the commit.
 */
class QueryDelete extends QueryCommon {

    private static final Logger LOGGER = LogManager.getLogger(QueryDelete.class);

    private final AtomicLong deletedLines = new AtomicLong();

    QueryDelete(SQL sql, int queryId, int subId, int imaster) {
        super(sql, queryId, subId, imaster);
    }

    @Override
    protected void executeQueryIndex(Table table, Index index) throws IOException {
        // a big index's insert store marks the partition modified, so the commit's swap keeps the delete
        table.initInsertDataStore();
        Line line = new Line(sql, index);
        line.values = new Values(table.getValueCount());
        RoaringBitmap rows = table.isNeedStore() ? new RoaringBitmap() : null;
        Bucket[] buckets = table.isNeedStore() ? new Bucket[index.getBucketCount()] : null;
        int count = index.getCount();
        for (int irow = 0; irow < count; irow++) {
            long lines = index.getCurrentCountAggregate(irow);
            if (lines == 0) {
                continue;
            }
            line.pkey = index.getIndexKeyPosition(irow);
            if (!sql.testWhere(line, sql.getWhere().getDimensions())) {
                continue;
            }
            checkStatus();
            int position = index.getRowPosition(irow);
            index.resetAggregates(position);
            if (rows != null) {
                rows.add(position);
                int nbucket = index.getBucket(irow);
                buckets[nbucket] = index.vbuckets.get(nbucket);
            } else {
                deletedLines.addAndGet(lines);
            }
        }
        if (rows == null || rows.isEmpty()) {
            return;
        }
        for (Bucket bucket : buckets) {
            if (bucket == null) {
                continue;
            }
            bucket.deleteLines(index, line, sql, rows, (rowId, l) -> {
                checkStatus();
                l.pkey = index.getIndexKeyPosition(index.getRowIdentifier(rowId));
                if (sql.testWhere(l, sql.getWhere().getColumns())) {
                    deletedLines.incrementAndGet();
                    return true;
                }
                index.addAggregates(rowId, l);
                return false;
            });
        }
    }

    @Override
    protected void customEnd() {
        DeleteQueryFinishedNotification.Builder builder = DeleteQueryFinishedNotification.newBuilder()
                .setRequestUniqueId(getUniqueId());
        if (getError() != null) {
            builder.setErrorMessage(getError());
        }
        NetworkService.instance().sendToNode(getMasterNodeId(), builder.build());
    }

    @Override
    protected void customEndQuery() {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("[{}] {} lines deleted from index {}", getUniqueId(), deletedLines.get(), sql.getTable().getName());
        }
        printMetrics();
        metrics.setMemoryUsage(getMaximumSize());
    }

    @Override
    void beforeUserExecute() {
    }

    @Override
    void executeQueryOnOneCore() {
    }

    @Override
    boolean needOneCoreExecution() {
        return false;
    }

    @Override
    protected void customCheckStatus() {
    }

    @Override
    protected void customClearQuery() {
    }
}
