/*
 * Holds the plans of one table for one day, keyed by name, and writes them with Java serialization
 * to one file per cluster node under the table directory. Equality and hash use the table's full
 * name and the date, so a new instance can serve as a lookup key for an existing one. add reads
 * the local node's file once before its first insert. load merges one node's file into the map,
 * accepting either a serialized map or a list whose elements get generated names. save writes the
 * whole map to the local node's file.
 */
package io.lornelix.admin.analyser;

import io.lornelix.VTable;
import io.lornelix.admin.IncrementalSQLPlan;
import io.lornelix.conf.ConfAnalyserOptions;
import io.lornelix.file.IO;
import io.lornelix.server.Cluster;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A data store for all the SQL statements of a table for a given day.
 */
public class IncrementalStore {

  private static final Logger LOGGER = LogManager.getLogger(IncrementalStore.class);

  /**
   * A per-instance counter for generated plan names, starting at 0.
   */
  private int NAME_GENERATOR = 0;
  public static final String FILE = "/sql.bin";
  /**
   * Day directories are named as four-digit year, month and day, in the system time zone.
   */
  public static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault());

  private final VTable target;
  private final LocalDate date;
  private final Map<String, IncrementalSQLPlan> plans = new HashMap<>();
  /**
   * Becomes true once a read of the local node's file has been attempted.
   */
  private boolean isLoaded = false;

  public IncrementalStore(VTable target, LocalDate date) {
    this.target = target;
    this.date = date;
  }

  public VTable getTarget() {
    return target;
  }

  private String getFilePath(int nodeNumber) {
    return getFilePath(date, nodeNumber);
  }

  /**
   * For node 2 the path is the table directory, then "/analysis/", the formatted date, "/2" and
   * "/sql.bin".
   */
  private String getFilePath(LocalDate d, int nodeNumber) {
    StringBuilder builder = new StringBuilder();
    builder.append(target.getDirPath())
            .append(IncrementalService.DIRECTORY)
            .append(DATE_FMT.format(d))
            .append("/")
            .append(nodeNumber)
            .append(FILE);
    return builder.toString();
  }

  private String getRootDirectory(LocalDate d) {
    StringBuilder builder = new StringBuilder();
    builder.append(target.getDirPath())
            .append(IncrementalService.DIRECTORY)
            .append(DATE_FMT.format(d));
    return builder.toString();
  }

  /**
   * Package-private so that IncrementalService can delete a table's whole analysis tree.
   */
  static String getRootDirectory(VTable vt) {
    StringBuilder builder = new StringBuilder();
    builder.append(vt.getDirPath())
            .append(IncrementalService.DIRECTORY);
    return builder.toString();
  }

  public int getPlanCount() {
    synchronized (plans) {
      return plans.size();
    }
  }

  public List<IncrementalSQLPlan> getPlans() {
    synchronized (plans) {
      // A copy is returned so callers can iterate without holding the lock.
      return new ArrayList<>(plans.values());
    }
  }

  /**
   * A null name is replaced by a fresh generated name, so each such call adds a new plan. The cap
   * test comes before the lookup and uses ">": with a maximum of 100, a 101st plan is accepted and
   * anything after it is refused. Once at the cap, existing plans no longer get their hits
   * incremented.
   */
  public void add(String name, IncrementalSQLPlan plan) {
    synchronized (plans) {
      if (!isLoaded) {
        try {
          load();
        } catch (IOException ex) {
          LOGGER.error("Fail to load existing plan store.", ex);
        }
      }
      if (name == null) {
        name = newBWname();
      }
      if (plans.size() > ConfAnalyserOptions.ANALYZER_HISTORY_MAX.getInt()) {
        return;
      }

      IncrementalSQLPlan previous = plans.get(name);
      if (previous == null) {
        plans.put(name, plan);
      } else {
        previous.incrementHit();
      }
    }
  }

  public void save() throws IOException {
    // An empty store writes nothing, so any file already on disk is left as it is.
    if (plans.isEmpty()) {
      return;
    }
    synchronized (plans) {
      // Only the local node's file is written; other nodes' files are only read.
      String path = getFilePath(Cluster.getInstance().getHost().getNodeIdentifier());
      try (OutputStream out = new BufferedOutputStream(IO.getOutputStream(path, false))) {
        try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
          oos.writeObject(plans);
        }
      }
    }
  }

  /**
   * With a cutoff date D, the directories for D through D minus 14 are deleted. Day directories
   * older than that are left in place.
   */
  public void clearOldPlans() {
    // delete the plan directories of the 15 days up to this store's date
    LocalDate d = date;

    for (int i = 0; i < 15; i++) {
      String path = getRootDirectory(d);
      try {
        if (IO.fileExists(path)) {
          IO.deleteDirectory(path);
        }
      } catch (IOException ex) {
        LOGGER.warn("Unable to check old plan " + path, ex);
      }
      d = d.minusDays(1);
    }
  }

  public void loadAll() throws IOException {
    String path = getRootDirectory(date);
    if (!IO.fileExists(path)) {
      return;
    }
    // Node identifiers are taken as 0 up to the running node count minus one.
    for (int i = 0; i < Cluster.getInstance().getNodes().getRunningNodeCount(); i++) {
      load(i);
    }
  }

  public void loadAllExceptLocal() throws IOException {
    String path = getRootDirectory(date);
    if (!IO.fileExists(path)) {
      return;
    }
    for (int i = 0; i < Cluster.getInstance().getNodes().getRunningNodeCount(); i++) {
      // The local node's file is skipped because its plans are already in memory.
      if (i != Cluster.getInstance().getHost().getNodeIdentifier()) {
        load(i);
      }
    }
  }

  public void load() throws IOException {
    load(Cluster.getInstance().getHost().getNodeIdentifier());
  }

  /**
   * Merges into the existing map, where putAll replaces plans that have the same name. Loads for
   * other nodes leave isLoaded unchanged.
   */
  public void load(int nodeNumber) throws IOException {
    // Set before reading the local file, so a missing or unreadable file is not read again by add.
    if (nodeNumber == Cluster.getInstance().getHost().getNodeIdentifier()) {
      isLoaded = true;
    }
    String path = getFilePath(nodeNumber);
    if (!IO.fileExists(path)) {
      return;
    }
    try {
      try (InputStream in = new BufferedInputStream(IO.getInputStream(path))) {
        try (ObjectInputStream ois = new ObjectInputStream(in)) {
          Object read = ois.readObject();
          if (read instanceof List) {
            // List elements have no names, so each one gets a generated name.
            List<IncrementalSQLPlan> lread = (List) read;
            lread.forEach((p) -> {
              IncrementalSQLPlan plan = plans.put(newBWname(), p);
            });
          } else {
            Map<String, IncrementalSQLPlan> lread = (Map) read;
            plans.putAll(lread);
          }
        }
      }
    } catch (ClassNotFoundException ex) {
      // Wrapped so that callers handle a single IOException type.
      throw new IOException(ex);
    }
  }

  /**
   * Names are "sql", the node identifier, "-" and the counter, such as "sql1-0" for node 1 and
   * counter 0. The counter keeps advancing until a name is not already in the map.
   */
  private String newBWname() {
    String name;
    do {
      StringBuilder builder = new StringBuilder();
      builder.append("sql").append(Cluster.getInstance().getHost().getNodeIdentifier())
              .append("-").append(NAME_GENERATOR++);
      name = builder.toString();
    } while (plans.containsKey(name));
    return name;
  }

  /**
   * Built from the same fields as equals (table full name and date), so equal stores hash alike.
   */
  @Override
  public int hashCode() {
    int hash = 7;
    hash = 89 * hash + Objects.hashCode(target.getFullName());
    hash = 89 * hash + Objects.hashCode(this.date);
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
    final IncrementalStore other = (IncrementalStore) obj;
    if (!Objects.equals(this.target.getFullName(), other.target.getFullName())) {
      return false;
    }
    return Objects.equals(this.date, other.date);
  }

  @Override
  public String toString() {
    return "Incremental analysis " + getFilePath(Cluster.getInstance().getHost().getNodeIdentifier());
  }
}
