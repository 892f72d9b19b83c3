package io.lornelix.exec;

import io.lornelix.KillQueryManager.KillContext;

import java.io.IOException;

/**
 * Executor of a user's work that can be killed: once killed, the cores that have not started
 * skip their part.
 */
public abstract class UserExecutor extends Executor {

  private volatile KillContext killContext;

  public abstract void userExecute(int iCore) throws IOException;

  @Override
  public void execute(int iCore) throws IOException, InterruptedException {
    if (!isKilled()) {
      userExecute(iCore);
    }
  }

  public void kill(KillContext kc) {
    this.killContext = kc;
  }

  public boolean isKilled() {
    return killContext != null;
  }

  public KillContext getKillContext() {
    return killContext;
  }
}
