/*
 * Records executed grouped SQL statements as per-table, per-day plans and per-table hit metrics,
 * keeping both in two in-memory maps that one background thread flushes to disk. storeExecution
 * feeds both maps, getPlans merges in-memory plans with plans read from disk over a date window,
 * and getOrCreateMetrics saves the local metrics before loading them into one aggregate. Creating
 * the singleton starts the flush loop, which runs until stop is called. The clear and invalidate
 * methods drop map entries and caches and delete table analysis directories.
 */
package io.lornelix.admin.analyser;

import com.google.common.annotations.VisibleForTesting;

import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.admin.AnalyserFactory;
import io.lornelix.admin.CardinalityComputer;
import io.lornelix.admin.CardinalitySampling;
import io.lornelix.admin.IncrementalSQLPlan;
import io.lornelix.conf.ConfAnalyserOptions;
import io.lornelix.exec.Executor;
import io.lornelix.file.IO;
import io.lornelix.server.Request;
import io.lornelix.server.events.QueryIndexInformation;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.tree.SQL;
import io.lornelix.util.NamedThreadFactory;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IncrementalService {

  private static final Logger LOGGER = LogManager.getLogger(IncrementalService.class);

  public static final String DIRECTORY = "/analysis/";
  /**
   * A single thread runs the saveCheck loop, which keeps it busy until STOP is set.
   */
  private static final ExecutorService CHECK = Executors.newSingleThreadExecutor(new NamedThreadFactory("IncrementalService_SavingCheck"));

  /**
   * Volatile so that a value set by stop on another thread is seen by the loop, which exits after
   * its current pause.
   */
  private static volatile boolean STOP = false;

  /**
   * Each store maps to itself, so a new store that is equal to it (same table full name and date)
   * can look up the instance already held in memory. Every access synchronizes on the map itself.
   */
  private static final Map<IncrementalStore, IncrementalStore> STORES = new HashMap<>();
  /**
   * Used the same way as STORES: a MetricsStore built for a table looks up the instance held for
   * it, under the map's own lock.
   */
  private static final Map<MetricsStore, MetricsStore> METRICS = new HashMap<>();

  /**
   * Runs once, when the holder class is first initialised by getInstance; that first call is what
   * starts the flush thread.
   */
  private IncrementalService() {
    CHECK.submit(IncrementalService::saveCheck);
  }

  public static IncrementalService getInstance() {
    return IncrementalServiceHolder.INSTANCE;
  }

  /**
   * The JVM initialises this holder class lazily and thread-safely on first access, which gives a
   * single instance without explicit locking.
   */
  private static class IncrementalServiceHolder {

    private static final IncrementalService INSTANCE = new IncrementalService();
  }

  public static void stop() {
    STOP = true;
  }

  /**
   * Deletes the analysis directory of every table in every schema and logs per-table failures
   * without stopping, then empties both maps without saving them first.
   */
  public static void clear() {
    for (Schema s : Schemas.getAll()) {
      for (VTable vt : s.getAllVTables()) {
        try {
          IO.deleteDirectory(IncrementalStore.getRootDirectory(vt));
        } catch (Exception ex) {
          LOGGER.error("Fail clearing store for table " + vt.getFullName(), ex);
        }
      }
    }
    synchronized (STORES) {
      STORES.clear();
    }
    synchronized (METRICS) {
      METRICS.clear();
    }
  }

  /**
   * Affects memory only and leaves files on disk. Stores are matched through VTable.equals on
   * their target.
   */
  public static void notifyTableInvalidate(VTable vt) {
    // remove all store that points to this table
    MetricsStore store = new MetricsStore(vt);
    synchronized (METRICS) {
      METRICS.remove(store);
    }
    synchronized (STORES) {
      // The matches are collected into a list before removal, so the map is not modified while its
      // key set is being streamed.
      List<IncrementalStore> toRemove = STORES.keySet().stream().filter((s) -> s.getTarget().equals(vt)).collect(Collectors.toList());
      toRemove.forEach(STORES::remove);
    }
  }

  /**
   * Removes the in-memory stores and metrics and clears the sampling and cardinality caches, then
   * deletes the table's whole analysis directory. A deletion failure is logged, not thrown.
   */
  public static void invalidateTable(VTable vt) {
    notifyTableInvalidate(vt);
    invalidateCache(vt);
    try {
      IO.deleteDirectory(IncrementalStore.getRootDirectory(vt));
    } catch (Exception ex) {
      LOGGER.error("Fail clearing store for table " + vt.getFullName(), ex);
    }
  }

  @VisibleForTesting
  public static Map<IncrementalStore, IncrementalStore> getStores() {
    return STORES;
  }

  public static void invalidateCache(VTable vt) {
    SamplingStore.invalidateCache(vt);
    CardinalityStore.invalidateCache(vt);
  }

  public static void invalidateExternalTables(String value) {
    // Only external tables are selected, and the message is logged only when at least one table
    // matched.
    List<VTable> externalTables = Schemas.getAllVTables().stream().filter(table -> table.isExternal()).collect(Collectors.toList());
    if (!externalTables.isEmpty()) {
      invalidateAllCaches(externalTables);
      LOGGER.info("Invalidate analyser caches for " + externalTables.size() + " tables.");
    }
  }

  public static void invalidateInternalTables(String value) {
    // Dummy tables are skipped along with external ones.
    List<VTable> internalTables = Schemas.getAllVTables().stream().filter(table -> !table.isExternal() && !table.isDummy()).collect(Collectors.toList());
    if (!internalTables.isEmpty()) {
      invalidateAllCaches(internalTables);
      LOGGER.info("Invalidate analyser caches for " + internalTables.size() + " tables.");
    }
  }

  private static void invalidateAllCaches(List<VTable> tables) {
    for (VTable table : tables) {
      invalidateCache(table);
    }
  }

  /**
   * Each pass flushes both maps, then sleeps for ANALYSER_HISTORY_FLUSH seconds. When the calendar
   * day has changed since start (for example, the first pass after midnight gives intervalDays 1),
   * it purges old plans and saves and empties STORES, so later executions go to stores for the new
   * day. Metrics are not emptied.
   */
  public static void saveCheck() {
    LocalDate start = LocalDate.now();
    purgePlans();
    while (!STOP) {
      saveIncrementalStores();
      saveMetricsStores();
      int delaySeconds = ConfAnalyserOptions.ANALYSER_HISTORY_FLUSH.getInt();
      Executor.pause(delaySeconds * 1000);

      LocalDate now = LocalDate.now();
      long intervalDays = ChronoUnit.DAYS.between(start, now);
      if (intervalDays > 0) {
        purgePlans();
        // The lock is held across the save and the clear so that no plan added between them is
        // dropped unsaved.
        synchronized (STORES) {
          saveIncrementalStores();
          STORES.clear();
        }
        start = now;
      }
    }
  }

  /**
   * The map is copied under the lock so that the disk writes do not block executions that are
   * storing plans. Stores added after the copy wait for the next pass.
   */
  private static void saveIncrementalStores() {
    Map<IncrementalStore, IncrementalStore> map;
    synchronized (STORES) {
      map = new HashMap<>(STORES);
    }
    for (IncrementalStore incrementalStore : map.values()) {
      try {
        incrementalStore.save();
      } catch (IOException e) {
        LOGGER.error("Fail storing incremental-store for: {}", incrementalStore.getTarget(), e);
      }
    }
  }

  /**
   * Each store is saved only while it is still the instance mapped for its table. A store removed
   * by resetMetrics or invalidation is therefore not written back to disk.
   */
  private static void saveMetricsStores() {
    Map<MetricsStore, MetricsStore> map;
    synchronized (METRICS) {
      map = new HashMap<>(METRICS);
    }
    for (MetricsStore metricsStore : map.values()) {
      try {
        synchronized (METRICS) {
          if (METRICS.get(metricsStore) == metricsStore) {
            metricsStore.save();
          }
        }
      } catch (IOException e) {
        LOGGER.error("Fail storing metric-store for: {}", metricsStore.getTarget(), e);
      }
    }
  }

  /**
   * The cutoff is today minus ANALYZER_HISTORY_DURATION days. With 30, the day 30 days ago and the
   * 14 days before it are deleted for every non-dimension table.
   */
  private static void purgePlans() {
    int duration = ConfAnalyserOptions.ANALYZER_HISTORY_DURATION.getInt();
    LocalDate toRemove = LocalDate.now().minusDays(duration);
    removeOldPlans(toRemove);
  }

  private static void removeOldPlans(final LocalDate toRemove) {
    Schemas.getAllTables().stream()
      .filter(t -> t instanceof VTable && !((VTable) t).isDimensionTable())
      .forEach(t -> removeOldPlan((VTable) t, toRemove));
  }

  /**
   * This store is used only for its paths. Its plan map is never loaded.
   */
  private static void removeOldPlan(VTable t, LocalDate toRemove) {
    IncrementalStore store = new IncrementalStore(t, toRemove);
    store.clearOldPlans();
  }

  /**
   * Stores the main statement and each root subquery as plans when they are eligible, then records
   * one hit for the real table. Subquery index information is paired with root subqueries by
   * position: once it runs out, the remaining subqueries get null and add no hit flag. Each
   * subquery is checked against the parent query's info.
   */
  public void storeExecution(Request request) {
    SQL sql = request.getSql();
    QueryInfo info = request.getInfos();
    QueryIndexInformation qi = info.getInformation();

    long start = info.getStartTime();
    // The start time in epoch milliseconds is converted to a date-time in the system time zone.
    LocalDateTime date = LocalDateTime.ofInstant(Instant.ofEpochMilli(start), ZoneId.systemDefault());

    long duration = info.getDuration();

    if (canStoreExecution(sql, info)) {
      storeExecution(sql, date);
    }

    Iterator<QueryIndexInformation> subQueries = info.getSubInformations().iterator();
    List<Boolean> subHits = new ArrayList<>();
    for (SQL sub : sql.getRootSubQueries()) {
      QueryIndexInformation qii = subQueries.hasNext() ? subQueries.next() : null;
      if (canStoreExecution(sub, info)) {
        storeExecution(sub, date);
        if (qii != null) {
          subHits.add(qii.isHybrid());
        }
      }
    }

    storeHit(sql.getRealVTable(), qi.isHybrid(), info.isDelegated(), duration, subHits);
  }

  /**
   * Eligible only when the table is neither dummy nor temporary, the query is grouped, and the
   * error is null or empty.
   */
  private boolean canStoreExecution(SQL sql, QueryInfo info) {
    VTable table = sql.getVTable();
    if (table.isDummy() || table.isTemporaryTable()) {
      return false;
    }
    if (!sql.isGroup()) {
      return false;
    }
    return StringUtils.isEmpty(info.getError());
  }

  /**
   * The store is keyed by today's date, not by the query's start date, and the plan is named by
   * the statement text. A repeated text counts as another hit on the existing plan inside
   * IncrementalStore.add.
   */
  private IncrementalStore storeExecution(SQL sql, LocalDateTime start) {
    VTable vtable = sql.getRealVTable();
    LocalDate today = LocalDate.now();
    IncrementalSQLPlan plan = new IncrementalSQLPlan();
    plan.storeExecution(sql, start);

    IncrementalStore store = new IncrementalStore(vtable, today);
    synchronized (STORES) {
      IncrementalStore previous = STORES.get(store);
      if (previous == null) {
        STORES.put(store, store);
      } else {
        store = previous;
      }
      // Added under the STORES lock, so the day-change clear in saveCheck cannot remove this store
      // between lookup and add.
      store.add(sql.getStatement(), plan);
    }
    return store;
  }

  /**
   * The first hit for a table loads that table's saved metrics into the new store before the hit
   * is added. A load failure is only logged, and the hit is still counted.
   */
  private MetricsStore storeHit(VTable vtable, boolean bucketHit, boolean isDelegated, long duration, List<Boolean> subHit) {
    MetricsStore store = new MetricsStore(vtable);
    synchronized (METRICS) {
      MetricsStore previous = METRICS.get(store);
      if (previous == null) {
        METRICS.put(store, store);
        try {
          store.load();
        } catch (IOException ex) {
          LOGGER.error("Fail loading metrics for storing hit analysis... ", ex);
        }
      } else {
        store = previous;
      }
      store.addHit(bucketHit, isDelegated, duration, subHit);
    }
    return store;
  }

  /**
   * Walks the window day by day, both ends included. For a day with a store in memory, its plans
   * come from memory and only other nodes' files are read; otherwise every running node's file is
   * read, the local one included. A failure on one day is logged and skips that day's disk plans,
   * but any in-memory plans already added are kept.
   */
  public List<IncrementalSQLPlan> getPlans(VTable vtable, AnalyserFactory.AnalyseWindow window) {
    List<IncrementalSQLPlan> plans = new ArrayList<>();
    for (LocalDate d = window.getStart(); !d.isAfter(window.getEnd()); d = d.plusDays(1)) {
      IncrementalStore store = new IncrementalStore(vtable, d);

      IncrementalStore inMemory;
      synchronized (STORES) {
        inMemory = STORES.get(store);
      }

      try {
        if (inMemory != null) {
          LOGGER.info(String.format("Adding %d plans for in-memory date %s", inMemory.getPlanCount(), d.toString()));
          addAll(plans, inMemory, window);
          // to be completed by distant computed ones
          store.loadAllExceptLocal();
        } else {
          store.loadAll(); // loads the plans of every running node
        }

        LOGGER.info(String.format("Adding %d plans for date %s", store.getPlanCount(), d.toString()));
        addAll(plans, store, window);

      } catch (Exception ex) {
        LOGGER.error(String.format("Fail loading plan at %s for incremental analysis... ", d.toString()), ex);
      }
    }
    return plans;
  }

  public int nbMetrics() {
    synchronized (METRICS) {
      return METRICS.size();
    }
  }

  public SmartMetrics.Metric getOrCreateMetrics(VTable vtable) {

    // uploading to disk the in memory values
    synchronized (METRICS) {
      MetricsStore previous = METRICS.get(new MetricsStore(vtable));
      if (previous != null) {
        try {
          previous.save();
        } catch (IOException ex) {
          LOGGER.error("Fail saving metrics.", ex);
        }
      }
    }

    SmartMetrics.Metric aggregate = new SmartMetrics.Metric();
    MetricsStore store = new MetricsStore(vtable);
    try {
      // A load failure is logged and the aggregate is returned as filled so far.
      store.loadAll(aggregate);
    } catch (IOException ex) {
      LOGGER.error("Fail loading all metrics for smart table analysis... ", ex);
    }
    return aggregate;
  }

  /**
   * The entry is removed from the map before the files are cleared, so the identity check in
   * saveMetricsStores keeps the flush from writing it back.
   */
  public void resetMetrics(VTable vtable) {
    MetricsStore store = new MetricsStore(vtable);

    synchronized (METRICS) {
      METRICS.remove(store);
    }
    try {
      store.clear();
    } catch (IOException ex) {
      LOGGER.error("Fail resetting metrics.", ex);
    }
  }

  /**
   * Every plan of the day is instantiated, including ones the hour filter then drops. When the
   * window has an hour, only plans after that hour and minute are kept.
   */
  private void addAll(List<IncrementalSQLPlan> plans, IncrementalStore store, AnalyserFactory.AnalyseWindow window) {
    List<IncrementalSQLPlan> dPlans = store.getPlans();
    // preload the parsing
    dPlans.stream().forEach(IncrementalSQLPlan::instantiate);
    if (window.getHour() != null) {
      dPlans = dPlans.stream().filter((p) -> p.isAfter(window.getHour(), window.getMinute())).collect(Collectors.toList());
    }
    plans.addAll(dPlans);
  }

  /**
   * Saves each per-table sampling, then the computer's cardinalities, unless the computer is
   * already a CardinalityStore.
   */
  public void storeSampling(CardinalityComputer computer) {
    Map<VTable, CardinalitySampling> samplings = computer.getSamplings();
    samplings.entrySet().stream().forEach((e) -> {
      storeSampling(e.getKey(), e.getValue());
    });

    if (computer instanceof CardinalityStore) {
      return; // already there
    }

    CardinalityStore cs = new CardinalityStore();
    cs.store(computer);

    try {
      CardinalityStore.save(computer.getVTable(), cs);
    } catch (IOException ex) {
      LOGGER.error("Fail storing sampling for " + cs.getVTable().getFullName(), ex);
    }
  }

  private void storeSampling(VTable vt, CardinalitySampling sampling) {
    if (sampling instanceof SamplingStore) {
      return; // already is the good one
    }
    SamplingStore ss = new SamplingStore();
    ss.store(sampling);

    try {
      SamplingStore.save(vt, ss);
    } catch (IOException ex) {
      LOGGER.error("Fail storing sampling for " + vt.getFullName(), ex);
    }
  }
}
