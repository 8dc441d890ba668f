/* Stand-in for the CMS host's API (not the host itself): only the members the modules call. */
package info.magnolia.module.scheduler;

import info.magnolia.commands.CommandsManager;
import info.magnolia.commands.MgnlCommand;
import info.magnolia.context.MgnlContext;
import info.magnolia.objectfactory.Components;

import java.util.HashMap;
import java.util.Map;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quartz job that runs a catalog's command with the job's parameters in the system context.
 */
public class CommandJob implements Job {

    static final String CATALOG = "catalog";
    static final String COMMAND = "command";

    private static final Logger log = LoggerFactory.getLogger(CommandJob.class);

    @Override
    public void execute(JobExecutionContext jobContext) throws JobExecutionException {
        Map<String, Object> params = new HashMap<>(jobContext.getMergedJobDataMap());
        String catalog = (String) params.remove(CATALOG);
        String name = (String) params.remove(COMMAND);
        try {
            CommandsManager commands = Components.getComponent(CommandsManager.class);
            MgnlCommand command = commands.getCommand(catalog, name);
            if (command == null) {
                throw new IllegalStateException("No command " + catalog + "/" + name);
            }
            commands.executeCommand(command, params, MgnlContext.getSystemContext());
        } catch (Exception e) {
            log.error("Job {} failed", jobContext.getJobDetail().getKey(), e);
            throw new JobExecutionException(e);
        }
    }
}
