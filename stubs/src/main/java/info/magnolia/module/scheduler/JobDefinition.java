/* Stand-in for the CMS host's API (not the host itself): only the members the modules call. */
package info.magnolia.module.scheduler;

import java.util.Map;

/**
 * A scheduled run of a catalog's command with its parameters.
 */
public class JobDefinition {

    private final String name;
    private final String catalog;
    private final String command;
    private final String cron;
    private final Map<String, String> params;

    public JobDefinition(String name, String catalog, String command, String cron, Map<String, String> params) {
        this.name = name;
        this.catalog = catalog;
        this.command = command;
        this.cron = cron;
        this.params = params;
    }

    public String getName() {
        return name;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getCommand() {
        return command;
    }

    public String getCron() {
        return cron;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
