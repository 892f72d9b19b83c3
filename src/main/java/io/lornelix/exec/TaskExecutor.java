package io.lornelix.exec;

/**
 * Runs the part of an {@link Executor} that falls to one core. Errors are kept in the executor;
 * when the last task of the executor ends, the executor finishes.
 */
public class TaskExecutor implements Runnable {

  private final Executor task;
  private final int iCore;

  public TaskExecutor(Executor task, int iCore) {
    this.task = task;
    this.iCore = iCore;
    task.taskAdded();
  }

  @Override
  public void run() {
    try {
      task.execute(iCore);
    } catch (InterruptedException e) {
      task.taskFailed(e);
      Thread.currentThread().interrupt();
    } catch (Exception | Error e) {
      task.taskFailed(e);
    } finally {
      task.taskDone();
    }
  }

  public Executor getTask() {
    return task;
  }
}
