/*
 * Copies rows into the insert target table, taking them from an external JDBC source or from the
 * local index data, and hands each row to an AddIndexSession. On the local path, executeQueryIndex
 * prepares a Line and executeAddIndex walks the index, either per aggregated row when no measure
 * columns are asked for, or per bucket line otherwise. The two counters drive periodic
 * AddIndexFeedback messages to the master node. beforeUserExecute fills the total first, and
 * customEnd closes the session and then sends one last feedback and an AddIndexResponse with
 * per-node submitted insert counts.
 */
package io.lornelix.server.query;

import io.lornelix.Delegate;
import io.lornelix.Field;
import io.lornelix.Index;
import io.lornelix.Table;
import io.lornelix.ValueConverter;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.column.Bucket;
import io.lornelix.column.BucketStats;
import io.lornelix.conf.ConfOtherOptions;
import io.lornelix.jdbc.IndexFiller;
import io.lornelix.joins.PreJoinExecutor;
import io.lornelix.joins.PreJoinSession;
import io.lornelix.joins.PreJoinSessions;
import io.lornelix.server.Client;
import io.lornelix.server.events.QueryExternalInformation;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.message.AddIndexFeedback;
import io.lornelix.server.net.message.AddIndexResponse;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Values;

import java.io.IOException;
import java.time.Instant;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

class QueryAddIndex extends QueryCommon {

  /**
   * Shared by every external insert; unlike valueConverter it is built without a table and with
   * its third flag set.
   */
  private static final ValueConverter INSERT_FROM_EXTERNAL_VALUE_CONVERTER =
          new ValueConverter(false, false, true, null);
  /**
   * External rows go through an empty pre-join context, so no join computing is attached to them.
   */
  private static final PreJoinSession EMPTY_PRE_JOIN_CONTEXT = PreJoinSessions.emptyPreJoinContexts();
  /**
   * addLine takes the running count modulo this rate, so it has to be non-zero.
   */
  private final long loadFeedbackRate = ConfOtherOptions.LOAD_FEEDBACK_RATE.getLong();
  /**
   * Both counters are read by sendFeedback: insertLines counts rows handed to the session, and
   * totalLines is filled once by setUpTotal.
   */
  private final AtomicLong insertLines = new AtomicLong();
  private final AtomicLong totalLines = new AtomicLong();
  private final ValueConverter valueConverter;
  private final AddIndexSession addIndexSession;
  /**
   * Set only on the external path and null otherwise, which customEnd and
   * appendExternalInformation check before use.
   */
  private QueryExternalInformation externalInformation;

  //-------------------------------------------------
  // Common
  //-------------------------------------------------

  QueryAddIndex(SQL sql, int queryId, int subId, int imaster) {
    super(sql, queryId, subId, imaster);
    valueConverter = new ValueConverter(false, false, false, sql.table);
    addIndexSession = new AddIndexSession(queryId, sql.vtable, sql.getTableToInsert(), getMasterNodeId(), this::isKilled);
  }

  @Override
  protected void customEnd() {
    // The session is closed before anything is reported, so the submitted insert counters read
    // below are taken after it closes.
    addIndexSession.close();

    if (externalInformation != null) {
      // addLine only updates this on multiples of the rate, so this sets the exact final count;
      // with a rate of 1000 and 2500 rows, it moves from 2000 to 2500.
      externalInformation.setNbRowsFetched(insertLines.get());
    }

    // A closing feedback is needed because the last count is usually not a multiple of
    // loadFeedbackRate and would otherwise never be sent.
    sendFeedback();

    final AddIndexResponse.Builder builder = AddIndexResponse.newBuilder()
            .setRequestUniqueId(getUniqueId());
    if (null != getError()) {
      builder.setErrorMessage(getError());
    }

    addIndexSession.submittedInsertCounters().forEach((nodeId, counter) -> {
      builder.putSubmittedInsertCounters(nodeId, counter.get());
    });

    NetworkService.instance().sendToNode(getMasterNodeId(), builder.build());
  }

  @Override
  protected void customEndQuery() {
    printMetrics();
    metrics.setMemoryUsage(getMaximumSize());
  }

  @Override
  protected void customClearQuery() {

  }

  @Override
  void beforeUserExecute() throws IOException {
    // The total has to be known before any row is inserted, so that every feedback carries it.
    setUpTotal();
  }

  @Override
  void executeQueryOnOneCore() throws IOException {
    try {
      // Any failure is rethrown as an IOException that keeps the cause and its message.
      executeAddIndexFromExternal();
    } catch (Exception e) {
      throw new IOException("Unable to properly execute add-index from external: " + e.getMessage(), e);
    }
  }

  @Override
  protected void executeQueryIndex(Table table, Index index) throws IOException {
    final Line line = new Line(sql, index);
    line.values = new Values(table.getValueCount());
    executeAddIndex(index, line);
  }

  @Override
  protected void customCheckStatus() {

  }

  @Override
  public boolean isAddIndex() {
    return true;
  }

  @Override
  boolean needOneCoreExecution() {
    // One-core execution, which runs the external path, is used only when the query needs
    // delegation.
    return sql.needDelegation();
  }

  //-------------------------------------------------
  // Query On Block: External
  //-------------------------------------------------

  private void executeAddIndexFromExternal() throws Exception {
    final Delegate jdbcDelegation = new Delegate(sql);
    externalInformation = new QueryInfo().createExternalExecution(sql.vtable.getJdbcTableFullName());
    final IndexFiller filler = new IndexFiller(jdbcDelegation, sql.getTableToInsert(), sql, this, externalInformation);

    try {
      // Each row that the filler fetches is routed to insertFromExternal.
      filler.buildIndex((line, aggregates, countDistinct, ctx) -> insertFromExternal(filler, line, aggregates, countDistinct, ctx));

      // If we are here, we have submitted all insert rows: Now we wait for acknowledgements:
      addIndexSession.waitForAllInsertRowFromExternalTasks();

      if (isKilled()) {
        handleKill();
      }
    } finally {
      // The finally block copies the delegate error and then the kill message onto the query error
      // even when buildIndex throws, so customEnd reports them.
      if (jdbcDelegation.getError() != null) {
        setError(jdbcDelegation.getError());
      }
      if (isKilled()) {
        setError(getKillContext().getMessage());
      }
    }
  }

  private void insertFromExternal(IndexFiller filler, String[] insLine, Object[] aggregates, Object[] countDistinct, Client.LineInsertContext ctx) {
    // The row is counted before the insert is attempted, so an interrupted insert still counts.
    addLine();
    try {
      Table table = filler.getTable();
      addIndexSession.insertRowFromExternal(EMPTY_PRE_JOIN_CONTEXT, table.getVTable(), table, insLine, aggregates, countDistinct, ctx, getUniqueId(), INSERT_FROM_EXTERNAL_VALUE_CONVERTER);
    } catch (InterruptedException e) {
      // The interruption is stored on the insert context rather than thrown out of the callback.
      ctx.setException(e);
    }
  }

  //-------------------------------------------------
  // Query On Block
  //-------------------------------------------------

  private void executeAddIndex(Index index, Line line) throws IOException {
    // This one buffer is reused for every row; columns that are never mapped keep NULL_VALUE, and
    // mapped ones are overwritten on each row.
    final Object[] insLine = new Object[sql.getTableToInsert().fields.length];
    Arrays.fill(insLine, Constants.NULL_VALUE);

    // The pre-join session is always stopped in the finally block, even when a kill or an error
    // ends the loop.
    final PreJoinSession preJoinSession = PreJoinExecutor.getInstance().startJoinComputing(getUniqueId(), sql.vtable, sql.getTableToInsert(), addIndexSession);

    try {
      // Joins change two things: the extra key and value arrays on the line, and inserting one row
      // at a time.
      final boolean hasJoins = preJoinSession.hasTableComputing(sql.getTableToInsert());
      if (hasJoins) {
        line.insertKeys = new String[sql.getTableToInsert().fields.length];
        line.insertValues = new Object[sql.getTableToInsert().fields.length];
      }

      final BucketStats stats = new BucketStats();
      // With no measure columns, only dimensions are inserted, read straight from each index row.
      if (sql.columnIds.length == 0) {

        for (int irow = 0; irow < index.size_vrows; irow++) {
          if (isKilled()) {
            handleKill();
          }

          for (int n = 0; n < sql.dimIdsInsert.length; n++) {
            insLine[sql.dimIdsInsert[n]] = index.getStr(sql.dimIds[n], line.key, index.getIndexKeyPosition(irow), index.getDimensionSize(sql.dimIds[n])).toString();
          }
          // With no joins, a row with count 3 is one insertRow call with 3; with joins, it is
          // three calls with 1L and three addLine calls.
          if (!hasJoins) {
            long nb = index.getCount(irow);
            addLine(nb);
            addIndexSession.insertRow(preJoinSession, sql.vtable, sql.getTableToInsert(), insLine, nb, getUniqueId(), valueConverter);
          } else {
            long nb = index.getCount(irow);
            for (int i = 0; i < nb; i++) {
              addLine();
              addIndexSession.insertRow(preJoinSession, sql.vtable, sql.getTableToInsert(), insLine, 1L, getUniqueId(), valueConverter);
            }
          }
        }
      } else {
        // With measure columns, every bucket line is read, and each line is inserted as a single
        // row.
        for (Bucket bucket : index.vbuckets) {

          bucket.readLinesFastC(index, line, sql, null, (rowId, curLine) -> {
            if (isKilled()) {
              handleKill();
            }

            // The bucket row id is mapped to its index row so that the key position matches this
            // line.
            int irow = index.getRowIdentifier(rowId);
            // For dimensions
            for (int n = 0; n < sql.dimIdsInsert.length; n++) {
              insLine[sql.dimIdsInsert[n]] = index.getStr(sql.dimIds[n], curLine.key, index.getIndexKeyPosition(irow), index.getDimensionSize(sql.dimIds[n])).toString();
              if (hasJoins) {
                // Dimension strings are also copied into the line's insert keys when joins are
                // computed.
                line.insertKeys[sql.dimIdsInsert[n]] = insLine[sql.dimIdsInsert[n]];
              }
            }
            // For measures
            for (int n = 0; n < sql.columnIdsInsert.length; n++) {
              final int colIdIns = sql.columnIdsInsert[n];
              final Field fi = sql.getTableToInsert().fields[colIdIns];
              final int colId = sql.columnIds[n];
              setInsertValue(fi, insLine, curLine, colIdIns, colId, hasJoins);
            }

            // Calculated fields are evaluated after the loop above has filled curLine's insert
            // values, and their results replace what insLine held for those columns.
            if (hasJoins) {
              for (int n = 0; n < sql.columnIdsInsert.length; n++) {
                final int colIdIns = sql.columnIdsInsert[n];
                final Field fi = sql.getTableToInsert().fields[colIdIns];
                if (fi.calcTree != null) {
                  setInsertCalculatedValue(fi, insLine, curLine, colIdIns);
                }
              }
            }
            addLine();

            addIndexSession.insertRow(preJoinSession, sql.vtable, sql.getTableToInsert(), insLine, 1L, getUniqueId(), valueConverter);

            return true;
          }, stats);
        }
      }
    } finally {
      PreJoinExecutor.getInstance().stopJoinComputing(preJoinSession);
    }
  }

  //-------------------------------------------------
  // Feedback
  //-------------------------------------------------

  private void setUpTotal() {
    // The total is computed only once; a zero total, from empty indexes, is recomputed on the next
    // call.
    if (totalLines.get() != 0) {
      return;
    }
    // Without a table the total stays 0.
    if (sql.table == null) {
      return;
    }

    long total = 0;
    for (Index i : sql.table.indexes) {
      total += i.getNbLines();
    }

    totalLines.getAndSet(total);
  }

  private void addLine() {
    addLine(1L);
  }

  private void addLine(long nb) {
    final long nbRows = insertLines.addAndGet(nb);
    // With a rate of 1000, the counts 1000 and 2000 send feedback; a bulk add from 999 by 5
    // reaches 1004 and skips that multiple.
    if (nbRows % loadFeedbackRate == 0) {
      if (externalInformation != null) {
        externalInformation.setNbRowsFetched(nbRows);
      }
      sendFeedback();
    }
  }

  private void sendFeedback() {
    final AddIndexFeedback.Builder builder = AddIndexFeedback.newBuilder()
            .setRequestUniqueId(getUniqueId())
            .setTotalLines(totalLines.get())
            .setInsertedLines(insertLines.get());

    if (null != getError()) {
      builder.setErrorMessage(getError());
    }

    appendExternalInformation(builder);

    NetworkService.instance().sendToNode(getMasterNodeId(), builder.build());
  }

  /**
   * Null strings from the external information are skipped rather than passed to the builder
   * setters.
   */
  private void appendExternalInformation(AddIndexFeedback.Builder builder) {
    if (null != externalInformation) {
      final AddIndexFeedback.ExternalInfo.Builder externalInfo = AddIndexFeedback.ExternalInfo.newBuilder()
              .setDuration(externalInformation.getDuration())
              .setRowsFetchedCount(externalInformation.getNbRowsFetched())
              .setQueryExecutionDuration(externalInformation.getQueryExecutionDuration());

      if (null != externalInformation.getJdbcTableName()) {
        externalInfo.setJdbcTableName(externalInformation.getJdbcTableName());
      }
      if (null != externalInformation.getDialect()) {
        externalInfo.setDialect(externalInformation.getDialect());
      }
      if (null != externalInformation.getError()) {
        externalInfo.setErrorMessage(externalInformation.getError());
      }

      builder.setExternalInfo(externalInfo.build());
    }
  }

  //-------------------------------------------------
  // Utils
  //-------------------------------------------------

  private static void setInsertValue(Field fi, Object[] insLine, Line curLine, int colIdIns, int colId, boolean hasJoin) {
    // Each numeric or date value goes to both the join insert values, keyed by the field's
    // columnId, and insLine; for STRING the join array keeps the Str while insLine gets its
    // String.
    switch (fi.type) {
      case TINYINT:
      case BOOLEAN:
      case SMALLINT:
      case INT:
      case BIGINT:
        final long l = curLine.values.getLong(colId);
        if (hasJoin) {
          curLine.insertValues[fi.columnId] = limitLong(l, fi.getType());
        }
        insLine[colIdIns] = limitLong(l, fi.getType());
        break;
      case FLOAT:
      case DOUBLE:
        final double d = curLine.values.getDouble(colId);
        if (hasJoin) {
          curLine.insertValues[fi.columnId] = limitDouble(d, fi.getType());
        }
        insLine[colIdIns] = limitDouble(d, fi.getType());
        break;
      case DATE:
      case TIMESTAMP:
        Instant t = curLine.values.getInstant(colId);
        if (hasJoin) {
          curLine.insertValues[fi.columnId] = t;
        }
        insLine[colIdIns] = t;
        break;
      case STRING:
        final Str s = curLine.values.getStr(colId, fi.getType());
        if (hasJoin) {
          curLine.insertValues[fi.columnId] = s;
        }
        insLine[colIdIns] = s.toString();
    }
  }

  /**
   * NaN stands for null; for FLOAT, the value is tested after narrowing to float.
   */
  private static Object limitDouble(double d, Field.Type t) {
    if (t == Field.Type.DOUBLE && Double.isNaN(d)) {
      return Constants.NULL_VALUE;
    }
    if (t == Field.Type.FLOAT && Float.isNaN((float) d)) {
      return Constants.NULL_VALUE;
    }
    return d;
  }

  /**
   * The cases fall through, so the minimum of the declared type or of any wider type becomes
   * NULL_VALUE; for TINYINT, Short.MIN_VALUE gives null, while for SMALLINT, Byte.MIN_VALUE
   * returns -128 as is.
   */
  private static Object limitLong(long l, Field.Type t) {
    switch (t) {
      case TINYINT:
      case BOOLEAN:
        if (l == Byte.MIN_VALUE) {
          return Constants.NULL_VALUE;
        }
      case SMALLINT:
        if (l == Short.MIN_VALUE) {
          return Constants.NULL_VALUE;
        }
      case INT:
        if (l == Integer.MIN_VALUE) {
          return Constants.NULL_VALUE;
        }
      case BIGINT:
        if (l == Long.MIN_VALUE) {
          return Constants.NULL_VALUE;
        }
    }
    return l;
  }

  /**
   * Numeric results go through the same null-marker limits as plain values, while date, timestamp
   * and string results are stored as strings.
   */
  private static void setInsertCalculatedValue(Field fi, Object[] insLine, Line curLine, int colIdIns) {
    switch (fi.type) {
      case TINYINT:
      case BOOLEAN:
      case SMALLINT:
      case INT:
      case BIGINT:
        insLine[colIdIns] = limitLong(fi.calcTree.evalLong(curLine), fi.getType());
        break;
      case FLOAT:
      case DOUBLE:
        insLine[colIdIns] = limitDouble(fi.calcTree.evalDouble(curLine), fi.getType());
        break;
      case DATE:
      case TIMESTAMP:
      case STRING:
        insLine[colIdIns] = fi.calcTree.evalStr(curLine).toString();
        break;
    }
  }

}
