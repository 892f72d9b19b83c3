package io.lornelix.admin;

import io.lornelix.Field;
import io.lornelix.VTable;
import io.lornelix.server.Master;
import io.lornelix.server.Request;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Rows sampled from one table, taken on first use; the cardinality of some columns is the number
 * of their distinct values in the sample.
 */
public abstract class CardinalitySampling {

  private static final Logger LOGGER = LogManager.getLogger(CardinalitySampling.class);

  protected VTable vtable;
  protected String logPrefix = "";
  /** Lower-cased names of the sampled columns. */
  protected String[] columns = new String[0];
  protected List<String[]> rows;
  protected long requested;

  protected CardinalitySampling() {
  }

  protected CardinalitySampling(VTable vtable, String logPrefix) {
    this.vtable = vtable;
    this.logPrefix = logPrefix;
  }

  public VTable getVTable() {
    return vtable;
  }

  /**
   * Fills columns, rows and requested.
   */
  protected abstract void sample() throws IOException;

  public String[] getColumns() {
    rows();
    return columns;
  }

  /**
   * The sampled rows, one value a column, taken now if not yet.
   */
  public synchronized List<String[]> rows() {
    if (rows == null) {
      rows = new ArrayList<>();
      try {
        long start = System.currentTimeMillis();
        sample();
        LOGGER.info(logPrefix + "Sampled " + rows.size() + " rows of " + vtable.getFullName() + " in " + (System.currentTimeMillis() - start) + "ms");
      } catch (Exception e) {
        LOGGER.warn(logPrefix + "Unable to sample " + vtable.getFullName() + ": " + e.getMessage());
        rows = new ArrayList<>();
      }
    }
    return rows;
  }

  public long getNumberOfRequestedSamples() {
    rows();
    return requested;
  }

  public long getNumberOfSamples() {
    return rows().size();
  }

  /**
   * The number of distinct values of the named columns together; columns not sampled are left
   * out, and none sampled gives 0.
   */
  public long getCardinality(Collection<String> names) {
    List<String[]> sample = rows();
    List<String> cols = Arrays.asList(columns);
    int[] idx = names.stream().map(n -> cols.indexOf(n.toLowerCase())).filter(i -> i >= 0).distinct()
        .mapToInt(Integer::intValue).toArray();
    if (idx.length == 0) {
      return 0;
    }
    Set<List<String>> distinct = new HashSet<>();
    for (String[] row : sample) {
      List<String> key = new ArrayList<>(idx.length);
      for (int i : idx) {
        key.add(row[i]);
      }
      distinct.add(key);
    }
    return distinct.size();
  }

  /**
   * Releases the rows; they are sampled again if asked for.
   */
  public synchronized void close() {
    rows = null;
  }

  /**
   * Samples the stored columns of the table with a SELECT ... LIMIT max, as user or, when null, as
   * a privileged request.
   */
  protected void sampleBySql(String user, int max) throws IOException {
    List<String> names = Arrays.stream(vtable.getFields()).filter(f -> !f.isExpression() && !f.isCalculatedField())
        .map(Field::getName).collect(Collectors.toList());
    requested = max;
    if (names.isEmpty()) {
      return;
    }
    String sql = "SELECT " + names.stream().map(n -> "`" + n + "`").collect(Collectors.joining(", "))
        + " FROM " + vtable.getQuotedFullName() + " LIMIT " + max;
    Master master = Master.get();
    Request request = user == null ? master.createPrivilegedRequest(sql) : master.createRequest(sql, user);
    List<Object[]> result = master.executeProcessAndCleanRequest(request, r -> {
      if (r.hasError()) {
        throw new IOException(r.getErrorMessage());
      }
      return r.getResults(Long.MAX_VALUE);
    });
    columns = names.stream().map(String::toLowerCase).toArray(String[]::new);
    for (Object[] line : result) {
      String[] row = new String[columns.length];
      for (int i = 0; i < row.length && i < line.length; i++) {
        row[i] = String.valueOf(line[i]);
      }
      rows.add(row);
    }
  }
}
