/*
 * Registers a Quartz job with the process-wide default scheduler under a group and name, and
 * removes it again. The subclass gives the job class through the constructor and the schedule and
 * logger through the abstract methods. schedule builds a job and a trigger with the same identity,
 * submits both, and starts the scheduler when it is not started. Both methods lock the instance
 * and log scheduler errors instead of throwing them.
 */
package io.lornelix.util;

import java.util.Date;

import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.ScheduleBuilder;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

/**
 * A job run by the default Quartz scheduler on the schedule that the subclass gives. Scheduling it
 * again while its trigger exists does nothing.
 */
public abstract class Scheduling {

    private final String group;
    /**
     * group and name form both the job key and the trigger key, so two instances with the same
     * pair share one trigger.
     */
    private final String name;
    private final Class<? extends Job> jobClass;

    protected Scheduling(String group, String name, Class<? extends Job> jobClass) {
        this.group = group;
        this.name = name;
        this.jobClass = jobClass;
    }

    protected abstract ScheduleBuilder<?> getSchedule();

    protected abstract Logger getLogger();

    public synchronized void schedule() {
        try {
            Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
            TriggerKey key = TriggerKey.triggerKey(name, group);
            // This check makes repeated calls harmless: scheduling the same job key again would
            // otherwise fail because the job is already stored.
            if (scheduler.getTrigger(key) != null) {
                return;
            }
            JobDetail job = JobBuilder.newJob(jobClass).withIdentity(name, group).build();
            Trigger trigger = TriggerBuilder.newTrigger().withIdentity(key).withSchedule(getSchedule()).build();
            Date next = scheduler.scheduleJob(job, trigger);
            // The scheduler is started by the first job that is scheduled.
            if (!scheduler.isStarted()) {
                scheduler.start();
            }
            getLogger().info("Job {}.{} scheduled, next fire @{}", group, name, next);
        } catch (SchedulerException e) {
            getLogger().error("Fail scheduling job " + group + "." + name, e);
        }
    }

    public synchronized void unschedule() {
        try {
            // Unscheduling a trigger that does not exist raises no error. A non-durable job is
            // deleted along with its last trigger, so a later schedule can store it again.
            StdSchedulerFactory.getDefaultScheduler().unscheduleJob(TriggerKey.triggerKey(name, group));
        } catch (SchedulerException e) {
            getLogger().error("Fail unscheduling job " + group + "." + name, e);
        }
    }
}
