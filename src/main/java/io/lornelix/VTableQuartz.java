/*
 * Runs SmartIndexer analysis of one VTable on a Quartz schedule. The schedule is either a cron
 * expression or, when the cron is empty, a daily hour and minute. It is saved with the analyser
 * parameters as one JSON object in "_quartz.json" under the table directory. schedule registers a
 * job and trigger in the default scheduler, keyed by the table's full name in group "analyzer",
 * and stores this instance in the job data under "this". When the trigger fires, Quartz builds a
 * fresh instance through the no-arg constructor; that instance has no indexer and only forwards to
 * the stored one. updateSchedule swaps the trigger's schedule, and delete removes the job and then
 * the file.
 */
package io.lornelix;

import io.lornelix.admin.AnalyserParameters;
import io.lornelix.admin.analyser.SmartIndexer;
import io.lornelix.file.IO;
import io.lornelix.util.JsonHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.stream.JsonGenerator;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.ScheduleBuilder;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

public class VTableQuartz implements Job {

    public static final String FILENAME = "_quartz.json";
    private static final String TRIGGER_GROUP = "analyzer";
    /**
     * Prefixed with "/" so it can be joined directly to getDirPath().
     */
    private static final String FILE = "/" + FILENAME;
    private static final Logger LOGGER = LogManager.getLogger(VTableQuartz.class);
    /**
     * The analyzer info.
     */
    private SmartIndexer indexer;
    /**
     * The cron, or empty for a daily analysis.
     */
    private String cron = "";
    /**
     * The hour when daily analysis should run.
     */
    private int hour;
    /**
     * The minute when daily analysis should run.
     */
    private int minute;

    /**
     * Every method except execute(JobExecutionContext) dereferences indexer, so it needs an
     * instance built here.
     */
    public VTableQuartz(VTable table) {
        this.indexer = new SmartIndexer(table);
        this.indexer.setUsage(SmartIndexer.IndexingUsage.AUTO);
    }

    /**
     * Empty constructor for Quartz library
     */
    public VTableQuartz() {

    }

    public AnalyserParameters getParameters() {
        return this.indexer.getParameters();
    }

    public String getCron() {
        return this.cron;
    }

    public void setCron(String cron) {
        // Null becomes "" so the JSON writer always gets a string and an empty cron selects the
        // daily schedule.
        this.cron = cron == null ? "" : cron;
    }

    public int getHour() {
        return this.hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return this.minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public void save() throws IOException {
        VTable table = this.indexer.getTable();
        DataOutputStream out = IO.create(table.getDirPath() + FILE);
        try (JsonGenerator gene = Json.createGenerator(out)) {
            write(gene);
        }
    }

    public void write(JsonGenerator gene) {
        // The parameters write their own keys into this same object, so read can hand the whole
        // object to parameters.read.
        gene.writeStartObject();
        gene.write("cron", this.cron);
        gene.write("hour", hour);
        gene.write("minute", minute);
        this.indexer.getParameters().write(gene);
        gene.writeEnd();
    }

    public static boolean exist(VTable table) throws IOException {
        return IO.fileExists(table.getDirPath() + FILE);
    }

    public void load() throws IOException {
        VTable table = this.indexer.getTable();
        DataInputStream out = IO.open(table.getDirPath() + FILE);
        try (JsonReader gene = JsonHelper.createReader(out);) {
            JsonObject obj = gene.readObject();
            read(obj);
        }
    }

    public void read(JsonObject obj) {
        try {
            // These keys are required: a missing one throws, and the catch logs it while keeping
            // the values already assigned. For example, a file without "minute" still updates cron
            // and hour.
            this.cron = obj.getString("cron");
            this.hour = obj.getInt("hour");
            this.minute = obj.getInt("minute");
            // An optional top-level "nbDays" is applied to the parameters before
            // parameters.read(obj) runs.
            if (obj.containsKey("nbDays")) {
                int nbDay = obj.getInt("nbDays");
                this.indexer.getParameters().setNbDays(nbDay);
            }
            this.indexer.getParameters().read(obj);
        } catch (Exception exc) {
            LOGGER.error("Fail to read analysis scheduling.", exc);
        }
    }

    public void schedule() {
        VTable table = this.indexer.getTable();
        try {
            Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();

            // test if scheduler is not already started for that table
            Trigger oldTrigger = scheduler.getTrigger(TriggerKey.triggerKey(table.getFullName(), TRIGGER_GROUP));
            // If a trigger already exists for this table the call does nothing and the old
            // schedule stays; updateSchedule is the path that changes it.
            if (oldTrigger != null) {
                return;
            }

            JobDetail job = JobBuilder.newJob(VTableQuartz.class)
                  .withIdentity(table.getFullName(), TRIGGER_GROUP)
                  .build();
            // Quartz runs a new instance for each firing, so the configured instance is put in the
            // job data for execute(JobExecutionContext) to fetch.
            job.getJobDataMap().put("this", this);

            Trigger trigger = TriggerBuilder.newTrigger()
                    .withIdentity(table.getFullName(), TRIGGER_GROUP)
                    .withSchedule(StringUtils.isEmpty(this.cron)
                            ? (ScheduleBuilder) CronScheduleBuilder.dailyAtHourAndMinute(this.hour, this.minute)
                            : (ScheduleBuilder) CronScheduleBuilder.cronSchedule(this.cron))
                    .build();

            Date d = scheduler.scheduleJob(job, trigger);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Analysis scheduled for '" + table.getFullName() + "', next fire @" + d);
            }
        } catch (Exception ex) {
            LOGGER.error("[" + table.getFullName() + "] Fail starting scheduler.", ex);
        }
    }

    public void updateSchedule() {
        VTable table = this.indexer.getTable();
        try {
            Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
            Trigger oldTrigger = scheduler.getTrigger(TriggerKey.triggerKey(table.getFullName(), TRIGGER_GROUP));
            if (oldTrigger == null) {
                // With no existing trigger, updating becomes a first-time schedule.
                schedule();
                return;
            }

            // The builder from the old trigger keeps its key, so rescheduleJob replaces that
            // trigger in place.
            TriggerBuilder tb = oldTrigger.getTriggerBuilder();
            Trigger newTrigger = tb.withSchedule(StringUtils.isEmpty(this.cron)
                    ? (ScheduleBuilder) CronScheduleBuilder.dailyAtHourAndMinute(this.hour, this.minute)
                    : (ScheduleBuilder) CronScheduleBuilder.cronSchedule(this.cron))
                    .build();

            Date d = scheduler.rescheduleJob(oldTrigger.getKey(),
                      newTrigger);
            // rescheduleJob returns null when no trigger with that key was found.
            if (d == null) {
                LOGGER.info("Unable to reschedule analysis for '" + table.getFullName() + "'");
            } else {
                LOGGER.info("Analysis rescheduled for '" + table.getFullName() + "', next fire @" + d);
            }
        } catch (SchedulerException ex) {
            LOGGER.error("[" + table.getFullName() + "] Fail starting scheduler.", ex);
        }
    }

    public synchronized void delete() {
        VTable table = this.indexer.getTable();
        try {
            Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
            Trigger trigger = scheduler.getTrigger(TriggerKey.triggerKey(table.getFullName(), TRIGGER_GROUP));
            if (trigger != null) {
                LOGGER.info("try to cancel job for '" + table.getFullName() + "'");
                // The saved file is dropped only when Quartz confirms the job was deleted, so a
                // failed cancel keeps the persisted schedule.
                if (scheduler.deleteJob(trigger.getJobKey())) {
                    LOGGER.info("cancel job for '" + table.getFullName() + "' succeeded");
                    drop();
                }
            } else {
                LOGGER.info("no schedule was found for '" + table.getFullName() + "'");
            }
        } catch (SchedulerException ex) {
            LOGGER.error("[" + table.getFullName() + "] Fail deleting scheduler.", ex);
        }
    }

    public synchronized void drop() {
        VTable table = this.indexer.getTable();
        String filename = table.getDirPath() + FILE;
        try {
            IO.delete(filename);
        } catch (IOException e) {
            // Logs only the file name, not the IOException.
            LOGGER.error("unable to delete (" + filename + ")");
        }
    }

    @Override
    public void execute(JobExecutionContext jec) throws JobExecutionException {
        JobDataMap map = jec.getJobDetail().getJobDataMap();
        // Fetches the instance stored by schedule.
        VTableQuartz qtz = (VTableQuartz) map.get("this");
        try {
            qtz.execute();
        } catch (java.io.IOException ex) {
            // IOException from the analysis is wrapped so Quartz gets a JobExecutionException.
            throw new JobExecutionException(ex);
        }
    }

    public boolean isRunning() {
        return this.indexer.isRunning();
    }

    /**
     * Launch analysis.
     *
     * @return the commands launched
     * @throws IOException
     */
    public List<String> execute() throws IOException {
        this.indexer.execute(0L);
        // Returns the commands the indexer records once execute has returned.
        return this.indexer.getCommandsLaunched();
    }
}
