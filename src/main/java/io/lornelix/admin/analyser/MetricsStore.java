/*
 * Keeps the smart metrics of one table in memory and stores them as JSON, one file per cluster
 * node, at the table directory followed by "/analysis/<node number>/metrics.json". Hits are
 * collected in memory through addHit, and save writes them to the current node's file. load reads
 * the current node's file back into the in-memory metrics, while loadAll reads each running node's
 * file and adds its values to a caller-supplied aggregate. addHit, clear and save all lock on the
 * metrics object. Two stores are equal when their tables have the same full name.
 */
package io.lornelix.admin.analyser;

import io.lornelix.VTable;
import io.lornelix.file.IO;
import io.lornelix.server.Cluster;
import io.lornelix.util.JsonHelper;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.stream.JsonGenerator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MetricsStore {

  private static final Logger LOGGER = LogManager.getLogger(MetricsStore.class);

  public static final String FILE = "/metrics.json";

  private final VTable target;
  private final String targetPath;
  private final String targetFullName;
  private final SmartMetrics metrics = new SmartMetrics();

  public MetricsStore(VTable databaseTable) {
    target = databaseTable;
    targetPath = databaseTable.getDirPath();
    targetFullName = databaseTable.getFullName();
  }

  /**
   * @return the target
   */
  public VTable getTarget() {
    return target;
  }

  /**
   * @return the metrics
   */
  public SmartMetrics getMetrics() {
    return metrics;
  }

  /**
   * Builds the per-node file path; for example, a table directory "/d/t" and node 2 give
   * "/d/t/analysis/2/metrics.json".
   */
  private String getFile(int nodeNumber) {
    final StringBuilder sb = new StringBuilder();
    sb.append(targetPath).append("/analysis/").append(nodeNumber).append(FILE);
    return sb.toString();
  }

  static String getRootDirectory(VTable dt) {
    final StringBuilder sb = new StringBuilder();
    sb.append(dt.getDirPath()).append("/analysis/");
    return sb.toString();
  }

  public void addHit(boolean writeHit, boolean delegatedHit, long delegatedResult, List<Boolean> unitHits) {
    synchronized (metrics) {
      metrics.addHit(writeHit, delegatedHit, delegatedResult, unitHits);
    }
  }

  /**
   * The lock is held across both the reset and the write, so no hit can be recorded between them
   * and the saved file holds the empty state.
   */
  public void clear() throws IOException {
    synchronized (metrics) {
      metrics.clear();
      save();
    }
  }

  public void save() throws IOException {
    synchronized (metrics) {
      // Only the current node's file is written; the files of other nodes are written by those
      // nodes.
      final String myFile = getFile(Cluster.getInstance().getHost().getNodeIdentifier());
      // Try-with-resources closes the generator, which closes the buffered stream and flushes it
      // to the file.
      try (final JsonGenerator jg = Json.createGenerator(new BufferedOutputStream(IO.getOutputStream(myFile, false)))) {
        metrics.save(jg);
      }
    }
  }

  public void load() throws IOException {
    load(Cluster.getInstance().getHost().getNodeIdentifier(), null);
  }

  /**
   * Treats the numbers 0 to the running node count minus one as node numbers, and reads one file
   * per number.
   */
  public void loadAll(SmartMetrics.Metric aggregate) throws IOException {
    for (int i = 0; i < Cluster.getInstance().getNodes().getRunningNodeCount(); i++) {
      load(i, aggregate);
    }
  }

  private void load(int nNode, SmartMetrics.Metric aggregate) throws IOException {
    final String nodeFile = getFile(nNode);
    // A node that has never saved has no file and is skipped without error.
    if (!IO.fileExists(nodeFile)) {
      return;
    }
    try (final JsonReader jr = JsonHelper.createBufferedReader(IO.getInputStream(nodeFile))) {
      final JsonObject jo = jr.readObject();
      // With no aggregate, the file replaces this store's own metrics; with one, it is parsed into
      // a fresh SmartMetrics and added to the aggregate, leaving this store's metrics unchanged.
      if (aggregate == null) {
        metrics.load(jo);
      }
      else {
        final SmartMetrics curMetrics = new SmartMetrics();
        curMetrics.load(jo);
        aggregate.add(curMetrics);
      }
    }
  }

  @Override
  public int hashCode() {
    int hash = 5;
    hash = 97 * hash + Objects.hashCode(this.targetFullName);
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final MetricsStore other = (MetricsStore) obj;
    if (!Objects.equals(this.targetFullName, other.targetFullName)) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return "Incremental analysis " + getFile(Cluster.getInstance().getHost().getNodeIdentifier());
  }

}
