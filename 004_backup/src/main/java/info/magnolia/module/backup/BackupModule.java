/*
 * Schedules or stops a backup job for each configured automated backup when the module starts, and
 * answers the license framework's questions about this module. The tasks map, injected through
 * setTasks, is the only state; start reads it, and getTask looks entries up by key. For each
 * enabled configuration it adds a job that runs the "backup" command from the "backup" catalog on
 * that configuration's cron expression. For each disabled one it stops the job of the same name.
 * Scheduler errors are logged per entry, so the loop goes on to the remaining tasks.
 */
package info.magnolia.module.backup;

import info.magnolia.license.EnterpriseLicensedModule;
import info.magnolia.license.License;
import info.magnolia.license.LicenseManager;
import info.magnolia.license.LicenseStatus;
import info.magnolia.module.ModuleLifecycle;
import info.magnolia.module.ModuleLifecycleContext;
import info.magnolia.module.scheduler.JobDefinition;
import info.magnolia.module.scheduler.SchedulerModule;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides tools to run backups from within Magnolia.
 */
public class BackupModule implements ModuleLifecycle, EnterpriseLicensedModule {
    private static final Logger log = LoggerFactory.getLogger(BackupModule.class);
    private static final String BACKUP_COMMAND_CATALOG = "backup";
    private static final String BACKUP_COMMAND_RUN = "backup";

    /**
     * Resolved only when start calls get(), not at construction.
     */
    private final Provider<SchedulerModule> schedulerModule;
    /**
     * Keyed by task name; null when nothing is configured, which start and getTask treat as no
     * tasks.
     */
    private Map<String, AutomatedBackupConfiguration> tasks;

    @Inject
    public BackupModule(Provider<SchedulerModule> schedulerModule) {
        this.schedulerModule = schedulerModule;
    }

    public Map<String, AutomatedBackupConfiguration> getTasks() {
        return tasks;
    }

    public void setTasks(Map<String, AutomatedBackupConfiguration> tasks) {
        this.tasks = tasks;
    }

    @Override
    public void start(ModuleLifecycleContext moduleLifecycleContext) {

        final SchedulerModule scheduler = schedulerModule.get();
        if (tasks == null) {
            return;
        }

        for (String key : tasks.keySet()) {
            final AutomatedBackupConfiguration configuration = tasks.get(key);
            // The job is named after the configuration's getName rather than the map key, so the
            // stopJob call in the else branch targets the same job that addJob created.
            if (configuration.getAutomatedExecution().isEnabled()) {
                Map<String, String> params = new HashMap<>();
                // The configuration name is the only parameter handed to the scheduled command.
                params.put("automatedBackupName", configuration.getName());
                try {
                    scheduler.addJob(new JobDefinition(configuration.getName(), BACKUP_COMMAND_CATALOG, BACKUP_COMMAND_RUN, configuration.getAutomatedExecution().getCron(), params));
                } catch (SchedulerException e) {
                    log.error("can't start scheduled job for importer[" + configuration.getName() + "]", e);
                }
            } else {
                try {
                    scheduler.stopJob(configuration.getName());
                } catch (SchedulerException e) {
                    log.error("can't delete scheduled job for importer[" + configuration.getName() + "]", e);
                }
            }
        }
    }

    @Override
    public void stop(ModuleLifecycleContext moduleLifecycleContext) {
        log.debug("Backup module is shutting down with tasks: {}", tasks == null ? null : tasks.values());
    }

    public AutomatedBackupConfiguration getTask(String taskName) {
        // Returns null both when no tasks are configured and when taskName is not a key.
        return tasks == null ? null : tasks.get(taskName);
    }

    @Override
    public String[] getSupportedEditions() {
        return new String[]{"enterprise"};
    }

    @Override
    public boolean isDemoAllowed() {
        return true;
    }

    @Override
    public LicenseStatus checkLicense(License license) {
        // Builds a status with code 0 and an empty message for whatever license is passed, without
        // inspecting it.
        return new LicenseStatus(0, "", license);
    }

    @Override
    public boolean isForceCheck() {
        return false;
    }

    public static boolean isLicenseValid() {
        // Static, so callers can ask the license manager about the "backup" module without a
        // module instance.
        return LicenseManager.getInstance().isLicenseValid("backup");
    }

}
