/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.delta;

import info.magnolia.module.InstallContext;

import javax.jcr.RepositoryException;

/**
 * A task working on the repository; repository failures fail the task.
 */
public abstract class AbstractRepositoryTask extends AbstractTask {

    public AbstractRepositoryTask(String name, String description) {
        super(name, description);
    }

    @Override
    public void execute(InstallContext installContext) throws TaskExecutionException {
        try {
            doExecute(installContext);
        } catch (RepositoryException e) {
            throw new TaskExecutionException("Could not execute task: " + e.getMessage(), e);
        }
    }

    protected abstract void doExecute(InstallContext installContext) throws RepositoryException, TaskExecutionException;
}
