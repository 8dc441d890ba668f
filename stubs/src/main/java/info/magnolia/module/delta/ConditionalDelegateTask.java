/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.delta;

import info.magnolia.module.InstallContext;

import javax.jcr.RepositoryException;

/**
 * Runs ifTrue or ifFalse (either may be null) by a condition.
 */
public abstract class ConditionalDelegateTask extends AbstractRepositoryTask {

    private final Task ifTrue;
    private final Task ifFalse;

    public ConditionalDelegateTask(String name, String description, Task ifTrue, Task ifFalse) {
        super(name, description);
        this.ifTrue = ifTrue;
        this.ifFalse = ifFalse;
    }

    protected abstract boolean condition(InstallContext ctx) throws RepositoryException, TaskExecutionException;

    @Override
    protected void doExecute(InstallContext ctx) throws RepositoryException, TaskExecutionException {
        Task task = condition(ctx) ? ifTrue : ifFalse;
        if (task != null) {
            task.execute(ctx);
        }
    }
}
