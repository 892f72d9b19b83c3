/*
 * Keeps track of which query ids are killed and which executors run under each id, so a kill
 * reaches every executor of a query whether it comes before or after they register. Static kill
 * methods send admin commands to the cluster. The synchronized kill(KillContext) records the
 * context, kills the registered executors, drops them and notifies the master's request. register
 * kills an executor at once when its id was already killed. isKilled reads a volatile copy of the
 * kill map without taking the lock.
 */
package io.lornelix;

import io.lornelix.exec.Executor;
import io.lornelix.exec.UserExecutor;
import io.lornelix.server.Cluster;
import io.lornelix.server.ClusterCommands;
import io.lornelix.server.Master;
import io.lornelix.server.Request;
import io.lornelix.server.query.AbstractQuery;
import io.lornelix.server.query.Queries;
import io.lornelix.server.query.QueryCommon;
import io.lornelix.util.NamedThreadFactory;
import io.lornelix.util.SizedMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KillQueryManager {

  /**
   * One thread runs the asynchronous kills one after another, away from the caller's thread.
   */
  private static final ExecutorService ASYNC_POOL = Executors
      .newSingleThreadExecutor(new NamedThreadFactory("Async_Kill_Thread"));

  public enum KillReason {
    INDEX_TOO_BIG
    , TOO_MANY_LOAD_ERROR
    , FATAL_ERROR
    , REINIT
    , USER
  }

  private static final Logger LOGGER = LogManager.getLogger(KillQueryManager.class);

  private static final KillQueryManager INSTANCE = new KillQueryManager();

  /**
   * Bound passed to SizedMap for killIds.
   */
  private static final int MAX_SIZE = 100;

  /**
   * Access is controlled with a synchronized method
   */
  private final Map<Integer, KillContext> killIds = new SizedMap<>(MAX_SIZE);

  /**
   * Executors registered for each unique id; read and changed only in synchronized methods.
   */
  private final Map<Integer, List<UserExecutor>> queryByIds = new HashMap<>();

  /**
   * Copy-on-write snapshot of killIds: it is replaced whole under the lock and read without the
   * lock by isKilled.
   */
  private volatile Map<Integer, KillContext> readOnlyKillIds = new HashMap<>();

  public static KillQueryManager getInstance() {
    return INSTANCE;
  }

  private KillQueryManager() {
  }

  public static void waitKillConfirmation(int uniqueId) {
    Cluster.getInstance().getCommands().sendAdmin(ClusterCommands.AdminCommand.ACK_KILL, 0,
        new Object[]{uniqueId}, true);
  }

  /**
   * Checks every 500 ms with no timeout, so it blocks for as long as Queries reports the query as
   * running.
   */
  public static void waitKill(int uniqueId) {
    while (Queries.isQueryRunning(uniqueId)) {
      Executor.pause(500L);
    }
  }

  /**
   * Send the kill command to the cluster
   */
  public static void kill(int uniqueId, String user, String reason, boolean forceKill) {
    // A null user is sent as an empty string; the arguments are sent in the order id, user,
    // reason, forceKill.
    final Object[] argument = new Object[]{uniqueId, user != null ? user : "", reason, forceKill};
    Cluster.getInstance().getCommands().sendAdmin(ClusterCommands.AdminCommand.KILL, 0, argument,
        true);
  }

  public static void kill(int uniqueId, String user, String reason) {
    kill(uniqueId, user, reason, false);
  }

  public static void asyncKill(int uniqueId, String user, String reason, boolean forceKill) {
    // Checks the local snapshot first, so nothing is submitted for an id already recorded as
    // killed.
    if (!getInstance().isKilled(uniqueId)) {
      ASYNC_POOL.submit(() -> kill(uniqueId, user, reason, forceKill));
    }
  }

  /**
   * Kill currently on going queries
   *
   * @param kc kill context
   * @throws IOException Thrown if an IO error occurred.
   */
  public synchronized void kill(KillContext kc) throws IOException {
    killIds.put(kc.getUniqueId(), kc);
    // The snapshot is rebuilt before any executor is killed, so isKilled already returns true
    // while they are being stopped.
    readOnlyKillIds = new HashMap<>(killIds);
    List<UserExecutor> queries = queryByIds.get(kc.getUniqueId());
    if (queries != null) {
      for (UserExecutor query : queries) {
        query.kill(kc);
      }
      // The entry is dropped after killing, so executors that register later with this id are
      // killed by register instead.
      queryByIds.remove(kc.getUniqueId());
    }
    final Request req = Master.get().getRequestById(kc.getUniqueId());
    if (req != null) {
      req.notifyKill(kc);
    }
  }

  /**
   * Reset the list
   */
  public synchronized void clear() {
    // Wipes the kill history so that earlier ids are no longer treated as killed. Each executor
    // not yet killed gets a REINIT context with id 0; a failure is logged and the loop goes on.
    killIds.clear();
    readOnlyKillIds = new HashMap<>();
    for (List<UserExecutor> executors : queryByIds.values()) {
      for (UserExecutor executor : executors) {
        if (!executor.isKilled()) {
          try {
            final KillContext kc = new KillContext(0, KillReason.REINIT
                , "Query has been killed during a reinit cluster");
            executor.kill(kc);
          } catch (Exception e) {
            LOGGER.warn("Can't kill query during reinit", e);
          }
        }
      }
    }
    queryByIds.clear();
  }

  /**
   * Check if the query is killed
   */
  public boolean isKilled(Integer uniqueId) {
    return readOnlyKillIds.containsKey(uniqueId);
  }

  /**
   * return the kill context or null
   */
  public synchronized KillContext getKilled(Integer uniqueId) {
    return killIds.get(uniqueId);
  }

  /**
   * Register a query so it can be killed; kills it at once if already marked as killed
   */
  public synchronized void register(AbstractQuery query) {
    // Under the same lock as kill, so a query is either killed here or found in queryByIds by a
    // later kill.
    final KillContext kc = killIds.get(query.getUniqueId());
    if (kc != null) {
      query.kill(kc);
    } else {
      queryByIds.computeIfAbsent(query.getUniqueId(), integer -> new ArrayList<>()).add(query);
    }
  }

  public synchronized void register(UserExecutor query, Integer uniqueId) {
    final KillContext kc = killIds.get(uniqueId);
    if (kc != null) {
      query.kill(kc);
    } else {
      queryByIds.computeIfAbsent(uniqueId, unused -> new ArrayList<>()).add(query);
    }
  }

  public synchronized void remove(QueryCommon query) {
    final List<UserExecutor> queries = queryByIds.get(query.getUniqueId());
    if (queries != null) {
      queries.remove(query);
      // An empty list is removed so that isQueryRegistered returns false for the id.
      if (queries.isEmpty()) {
        queryByIds.remove(query.getUniqueId());
      }
    }
  }

  public synchronized void remove(UserExecutor exe, Integer uniqueId) {
    final List<UserExecutor> queries = queryByIds.get(uniqueId);
    if (queries != null) {
      queries.remove(exe);
      if (queries.isEmpty()) {
        queryByIds.remove(uniqueId);
      }
    }
  }

  public synchronized boolean isQueryRegistered(Integer uniqueId) {
    return queryByIds.containsKey(uniqueId);
  }

  /**
   * Immutable record of one kill; the table name is optional and comes back as an Optional.
   */
  public static class KillContext {
    private final int uniqueId;
    private final KillReason reason;
    private final String message;
    private final String tableFullName;

    public KillContext(int uniqueId, KillReason reason, String message, String tableFullName) {
      this.uniqueId = uniqueId;
      this.reason = reason;
      this.message = message;
      this.tableFullName = tableFullName;
    }

    public KillContext(int uniqueId, KillReason reason, String message) {
      this(uniqueId, reason, message, null);
    }

    public Optional<String> getTableFullName() {
      return Optional.ofNullable(tableFullName);
    }

    public int getUniqueId() {
      return uniqueId;
    }

    public KillReason getReason() {
      return reason;
    }

    public String getMessage() {
      return message;
    }
  }

  /**
   * Unchecked exception whose message is the kill context's message.
   */
  public static class KillException extends RuntimeException {
    public KillException(KillContext kc) {
      super(kc.getMessage());
    }
  }
}
