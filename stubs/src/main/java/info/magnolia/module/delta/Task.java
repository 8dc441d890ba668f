/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.delta;

import info.magnolia.module.InstallContext;

/**
 * One step of a module install or update.
 */
public interface Task {

    String getName();

    String getDescription();

    void execute(InstallContext installContext) throws TaskExecutionException;
}
