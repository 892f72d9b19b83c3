package io.lornelix.exec;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A piece of work run on one or more cores: each {@link TaskExecutor} built on it runs
 * {@link #execute(int)} for its core; when the last one ends, the executor finishes and
 * {@link #waitExecute()} returns. The first error of a task is kept in {@code error}.
 */
public abstract class Executor {

  private static final Logger LOGGER = LogManager.getLogger(Executor.class);

  protected volatile String error;
  private int pendingTasks;
  private boolean finished;

  public abstract void execute(int iCore) throws IOException, InterruptedException;

  /**
   * Sleeps ms milliseconds. An interrupt only ends the sleep early: the polling loops that pause
   * check their own condition, and a kept interrupt flag would make every later pause return at
   * once.
   */
  public static void pause(long ms) {
    if (ms <= 0) {
      return;
    }
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      LOGGER.debug("Pause interrupted", e);
    }
  }

  public String getError() {
    return error;
  }

  public void setError(String error) {
    this.error = error;
  }

  /** Counts one more task to wait for. */
  synchronized void taskAdded() {
    pendingTasks++;
    finished = false;
  }

  /** Called by each task when it ends; the last one finishes the executor. */
  void taskDone() {
    boolean last;
    synchronized (this) {
      last = --pendingTasks <= 0;
    }
    if (last) {
      finish();
    }
  }

  /** Records the failure of a task: the first error is kept. */
  void taskFailed(Throwable t) {
    LOGGER.error("Task of " + getClass().getName() + " failed", t);
    synchronized (this) {
      if (error == null) {
        String message = t.getMessage();
        error = message != null && !message.isEmpty() ? message : t.toString();
      }
    }
  }

  /**
   * Runs this executor on nbCores cores of the pool (one task per core, all counted before any
   * starts) and returns it, for a later {@link #waitExecute()}.
   */
  public Executor submit(ExecutorService pool, int nbCores) {
    TaskExecutor[] tasks = new TaskExecutor[nbCores];
    for (int i = 0; i < nbCores; i++) {
      tasks[i] = new TaskExecutor(this, i);
    }
    for (TaskExecutor task : tasks) {
      pool.execute(task);
    }
    return this;
  }

  public Executor waitExecute() {
    return waitExecute(0L);
  }

  /** Waits until every task has ended; timeout is the period of each wait (0: no period). */
  public synchronized Executor waitExecute(long timeout) {
    while (!finished && pendingTasks > 0) {
      try {
        wait(timeout);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        break;
      }
    }
    return this;
  }

  /** Marks the executor finished, runs {@link #end()} and wakes the threads waiting for it. */
  public synchronized void finish() {
    finished = true;
    try {
      end();
    } finally {
      notifyAll();
    }
  }

  /** Work to do once every task has ended; wakes the threads waiting in waitExecute. */
  protected synchronized void end() {
    notifyAll();
  }
}
