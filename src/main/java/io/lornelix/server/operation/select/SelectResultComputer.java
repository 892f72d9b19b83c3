/*
 * Turns merged per-group query results into output rows, passing each row to the request through
 * acceptResult. computeSelectResult chooses between a full merge and only masking the group-by
 * columns. The merge path picks the entries, masks columns, then walks the entries in ORDER BY
 * order or as stored, stopping at LIMIT and polling for a kill. The per-entry calcMerge decodes
 * zero-terminated dimension values from the entry key, evaluates aggregate expressions against the
 * entry's values and applies HAVING. maskGroupByColumns rewrites the SQL's select arrays in place,
 * and the row loops rely on the shortened sql.select.length.
 */
package io.lornelix.server.operation.select;

import io.lornelix.ConvertUtils;
import io.lornelix.OrderByHelper;
import io.lornelix.collection.ArrayByte;
import io.lornelix.collection.Constants;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.spill.AbstractResultLines;
import io.lornelix.server.spill.LineEntry;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import org.apache.commons.io.Charsets;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class SelectResultComputer {

    private static final Logger LOGGER = LogManager.getLogger(SelectResultComputer.class);

    /**
     * Kill checks only run when the row counter is a multiple of this, e.g. at 0, 100 and 200, so
     * isKilled is not called on every row.
     */
    private static final long CHECK_REQUEST_KILLED_EVERY_N_ROWS = 100;

    static void computeSelectResult(Request request) {

        // Runs before the check below, which then chooses between building rows here and only
        // masking the group-by columns.
        request.updateConvertGroupByOnFetch();

        if (!request.canConvertGroupByOnFetch()) {
            calcMerge(request);
        } else {
            // With group-by conversion on fetch, no rows are built here, and only the select
            // columns are shortened.
            maskGroupByColumns(request);
        }
    }

    /**
     * Calculate the merge with data from all nodes
     */
    private static void calcMerge(Request request) {

        QueryInfo info = request.getInfos();
        SQL sql = request.getSql();
        long startCalcMerge = System.nanoTime();

        // Values for this line
        Line line = new Line(sql, sql.table != null ? sql.table.indexes[0] : null);
        int nb = 0;

        final AbstractResultLines<LineEntry> lines;
        // ORDER BY without GROUP BY reads the order-by-only entries, and every other query reads
        // the main hash.
        if (sql.getOrders() != null && !sql.isGroup()) {
            lines = request.getHashOrderByOnly();
        } else {
            lines = request.getHash();
        }
        // With no entries, nothing is emitted and the column masking below is skipped.
        if (lines == null) {
            return;
        }

        // Mask group by columns if needed
        maskGroupByColumns(request);

        Iterable<LineEntry> it = lines.getLines();

        // One buffer serves every entry and column, because the per-entry calcMerge resets its
        // size before copying each dimension.
        ArrayByte buf = new ArrayByte().init(8);

        if (sql.getOrders() != null) {
            // If orderBy returns null, this branch emits no rows.
            Stream<LineEntry> sortedRows = OrderByHelper.orderBy(line, sql, it);

            if (sortedRows != null) {
                // An AtomicLong is used because the lambdas cannot reassign a local. It counts
                // accepted rows only, so while it stays at 0 the kill flag is checked on every
                // entry.
                final AtomicLong count = new AtomicLong();
                // Here LIMIT caps the accepted rows, like the unordered loop below; entries that
                // HAVING rejects are not counted.
                sortedRows.filter(hashLine -> count.get() < sql.getLimit())
                        .forEach(hashLine -> {
                            long n = count.get();
                            if (isRequestKilled(request, n)) {
                                String message = "Request has been killed during conversion on rows " + n + " over "
                                        + lines.size();
                                LOGGER.info(message);
                                // Throwing is the only way to leave forEach early, and it carries
                                // info.getError() rather than the logged message, whereas the
                                // unordered loop below just breaks.
                                throw new IllegalStateException(info.getError());
                            }
                            boolean lineAdded = calcMerge(request, hashLine, line, buf);
                            if (lineAdded) {
                                count.incrementAndGet();
                            }
                        });
            }
        } else if (it != null) {
            for (LineEntry hashLine : it) {
                // LIMIT counts accepted rows, so with LIMIT 10 and 3 entries rejected by HAVING,
                // at least 13 entries are read.
                if (nb >= sql.getLimit()) {
                    break;
                }
                if (isRequestKilled(request, nb)) {
                    LOGGER.info("Request has been killed during conversion on rows {} over {}", nb, lines.size());
                    break;
                }
                if (calcMerge(request, hashLine, line, buf)) {
                    nb++;
                }
            }
        }

        if (LOGGER.isInfoEnabled() && request.printQueryStatistics()) {
            // Integer division turns nanoseconds into whole milliseconds, e.g. 2_500_000 ns
            // becomes 2 ms.
            long endCalcMerge = (System.nanoTime() - startCalcMerge) / 1_000_000L;
            LOGGER.info("Aggregating merge from all nodes (calcMerge) on request {} took {} ms",
                    info.getUniqueId(), endCalcMerge);
        }
    }

    private static boolean isRequestKilled(Request request, long rowCounter) {
        // The && short-circuits, so isKilled is only called when the counter is a multiple of 100.
        return rowCounter % CHECK_REQUEST_KILLED_EVERY_N_ROWS == 0 && request.isKilled();
    }

    /**
     * Calculates the merge with data from all nodes
     *
     * @param line Values for this line
     * @param buf  Buffer for the dimension values
     * @return True if the line should be added
     */
    private static boolean calcMerge(Request request, LineEntry hashLine, Line line, ArrayByte buf) {
        SQL sql = request.getSql();

        // The key holds one zero-terminated value per dimension column, in select order, and pdim
        // walks across them. For example, bytes F, R, 0, 4, 2, 0 give "FR" for the first dimension
        // and "42" for the second.
        byte[] dims = hashLine.getKey().get;
        int c;
        // Points the expression evaluation below at this entry's aggregated values.
        line.results = hashLine.getValue();
        int pdim = 0;
        // A new array is built for each row because it is handed to acceptResult.
        final Object[] obj = new Object[sql.select.length];
        for (int n = 0; n < sql.select.length; n++) {
            // In a grouped query, non-dimension columns are evaluated from the entry's values.
            // Every other column, including all columns of an ungrouped query, is read from the
            // key.
            if (sql.isGroup && !sql.selectDim[n]) {
                switch (sql.selectType[n]) {
                    case LONG:
                        obj[n] = RequestHelper.getObject(request, sql.select[n].evalLong(line), n);
                        break;
                    case STRING:
                        obj[n] = RequestHelper.getObject(request, sql.select[n].evalStr(line).toString(), n);
                        break;
                    case DOUBLE:
                        obj[n] = RequestHelper.getObject(request, sql.select[n].evalDouble(line), n);
                        break;
                    default:
                        break;
                }
            } else {
                // Copying stops at the zero terminator, and pdim is left just past it, at the next
                // dimension's first byte.
                buf.size = 0;
                while ((c = dims[pdim++]) != 0) {
                    buf.add((byte) c);
                }
                switch (sql.selectType[n]) {
                    case LONG:
                        // LONG dimensions are converted straight from the key bytes. STRING and
                        // DOUBLE stay UTF-8 text that goes through RequestHelper.getObject with
                        // the column index.
                        obj[n] = ConvertUtils.byteArrayToLongObject(buf.get, 0, buf.size);
                        break;
                    case STRING:
                    case DOUBLE:
                        obj[n] = RequestHelper.getObject(request, new String(buf.get, 0, buf.size, Charsets.UTF_8), n);
                        break;
                    default:
                        break;
                }
            }
        }
        if (sql.getHaving() != null) {
            long l = sql.getHaving().evalLong(line);
            // HAVING is evaluated as a long, and the null marker or 0 rejects the row. Returning
            // false leaves the caller's row counter unchanged.
            if (Constants.isNullValue(l) || l == 0L) {
                return false;
            }
        }
        request.acceptResult(obj);
        return true;
    }

    /**
     * Remove masked group by columns from the select columns.
     */
    private static void maskGroupByColumns(Request request) {
        SQL sql = request.getSql();
        List<Integer> maskGroupByColumns = sql.getMaskGroupByColumns();

        if (maskGroupByColumns.isEmpty()) {
            return;
        }

        // For example, 5 select columns with mask [1, 3] give a 3-slot array holding columns 0, 2
        // and 4. The name and type arrays are compacted in place and keep their old length, so
        // only entries below the new select length line up.
        Tree[] select = new Tree[sql.select.length - maskGroupByColumns.size()];

        int currentMask = 0;
        for (int i = 0; i < sql.select.length; i++) {
            // With the int i autoboxed, contains matches mask entries by value.
            if (maskGroupByColumns.contains(i)) {
                continue;
            }
            select[currentMask] = sql.select[i];
            sql.selectName[currentMask] = sql.selectName[i];
            sql.selectFieldType[currentMask] = sql.selectFieldType[i];
            sql.selectType[currentMask] = sql.selectType[i];
            sql.selectDim[currentMask] = sql.selectDim[i];
            currentMask++;
        }

        // Each path of computeSelectResult calls this once, and since sql is changed in place,
        // later code sees only the unmasked columns.
        sql.select = select;
    }
}
