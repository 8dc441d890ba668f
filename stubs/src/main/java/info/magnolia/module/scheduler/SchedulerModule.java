/* Stand-in for the CMS host's API (not the host itself): only the members the modules call. */
package info.magnolia.module.scheduler;

import java.util.Properties;

import javax.inject.Singleton;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * The host's scheduler: hands jobs on to a Quartz scheduler (named {@value #SCHEDULER_NAME}),
 * started at the first job.
 */
@Singleton
public class SchedulerModule {

    public static final String SCHEDULER_NAME = "cms-scheduler";

    private Scheduler scheduler;

    private synchronized Scheduler getScheduler() throws SchedulerException {
        if (scheduler == null) {
            Properties p = new Properties();
            p.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, SCHEDULER_NAME);
            p.setProperty(StdSchedulerFactory.PROP_SCHED_MAKE_SCHEDULER_THREAD_DAEMON, "true");
            p.setProperty("org.quartz.threadPool.threadCount", "2");
            p.setProperty("org.quartz.threadPool.makeThreadsDaemons", "true");
            scheduler = new StdSchedulerFactory(p).getScheduler();
            scheduler.start();
        }
        return scheduler;
    }

    /**
     * Replaces a job of the same name. The job runs the definition's catalog command with its params.
     */
    public void addJob(JobDefinition job) throws SchedulerException {
        JobDataMap data = new JobDataMap(job.getParams());
        data.put(CommandJob.CATALOG, job.getCatalog());
        data.put(CommandJob.COMMAND, job.getCommand());
        stopJob(job.getName());
        getScheduler().scheduleJob(JobBuilder.newJob(CommandJob.class).withIdentity(job.getName()).usingJobData(data).build(),
                TriggerBuilder.newTrigger().withIdentity(job.getName()).withSchedule(CronScheduleBuilder.cronSchedule(toQuartz(job.getCron()))).build());
    }

    public void stopJob(String name) throws SchedulerException {
        getScheduler().deleteJob(new JobKey(name));
    }

    /**
     * Quartz wants "?" in one of day-of-month and day-of-week; a cron with "*" in both (or "*" in
     * one and a value in the other) gets "?" for the "*".
     */
    static String toQuartz(String cron) {
        String[] t = cron.trim().split("\\s+");
        if (t.length >= 6 && !t[3].equals("?") && !t[5].equals("?")) {
            if (t[5].equals("*")) {
                t[5] = "?";
            } else if (t[3].equals("*")) {
                t[3] = "?";
            }
        }
        return String.join(" ", t);
    }
}
