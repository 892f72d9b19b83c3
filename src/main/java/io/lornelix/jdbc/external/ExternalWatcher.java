package io.lornelix.jdbc.external;

import io.lornelix.VTable;
import io.lornelix.conf.ConfOtherOptions;
import io.lornelix.server.Cluster;
import io.lornelix.server.Master;
import io.lornelix.server.Request;
import io.lornelix.util.Scheduling;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.ScheduleBuilder;
import org.quartz.SimpleScheduleBuilder;

/**
 * Keeps the external tables in step with their databases: on the cron of
 * external.synchronize.check.cron, or every external.synchronize.check.rate seconds, the primary
 * master runs SYNCHRONIZE on each external table, as external.synchronize.check.user. Off when
 * neither is set.
 */
public final class ExternalWatcher extends Scheduling {

  private static final Logger LOGGER = LogManager.getLogger(ExternalWatcher.class);
  private static final ExternalWatcher INSTANCE = new ExternalWatcher();

  private final Map<String, VTable> tables = new ConcurrentHashMap<>();
  private volatile boolean started;

  private ExternalWatcher() {
    super("external", "watcher", WatcherJob.class);
  }

  public static ExternalWatcher getInstance() {
    return INSTANCE;
  }

  /**
   * Watches the table when it is external; the first one starts the schedule.
   */
  public void add(final VTable vTable) {
    if (vTable != null && vTable.isExternal()) {
      tables.put(vTable.getFullName(), vTable);
      if (!started) {
        started = true;
        updateRate();
      }
    }
  }

  public void remove(final VTable vTable) {
    if (vTable != null) {
      tables.remove(vTable.getFullName(), vTable);
    }
  }

  /**
   * Takes a new rate or cron: the check is scheduled again, or not at all.
   */
  public void updateRate() {
    unschedule();
    if (!ConfOtherOptions.EXTERNAL_SYNC_CRON.getString().trim().isEmpty() || ConfOtherOptions.EXTERNAL_SYNC_RATE.getInt() > 0) {
      schedule();
    }
  }

  @Override
  protected ScheduleBuilder<?> getSchedule() {
    final String cron = ConfOtherOptions.EXTERNAL_SYNC_CRON.getString().trim();
    if (!cron.isEmpty()) {
      return CronScheduleBuilder.cronSchedule(cron);
    }
    return SimpleScheduleBuilder.repeatSecondlyForever(ConfOtherOptions.EXTERNAL_SYNC_RATE.getInt());
  }

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  /**
   * One check: SYNCHRONIZE on every watched table; the errors are logged.
   *
   * @return the number of tables synchronized without error
   */
  public int check() {
    if (!Cluster.getInstance().getHost().isPrimaryMaster()) {
      return 0;
    }
    final String user = ConfOtherOptions.EXTERNAL_SYNC_USER.getString();
    int done = 0;
    final List<VTable> watched = new ArrayList<>(tables.values());
    for (VTable vTable : watched) {
      try {
        final Request request = Master.get().createHiddenRequest("SYNCHRONIZE " + vTable.getQuotedFullName(), user);
        if (Master.get().executeAndCleanRequest(request)) {
          LOGGER.error("Synchronization check of " + vTable.getFullName() + " failed: " + request.getErrorMessage());
        } else {
          done++;
        }
      } catch (Exception e) {
        LOGGER.error("Synchronization check of " + vTable.getFullName() + " failed.", e);
      }
    }
    return done;
  }

  /**
   * The job that Quartz runs.
   */
  @DisallowConcurrentExecution
  public static class WatcherJob implements Job {
    @Override
    public void execute(final JobExecutionContext context) {
      INSTANCE.check();
    }
  }
}
