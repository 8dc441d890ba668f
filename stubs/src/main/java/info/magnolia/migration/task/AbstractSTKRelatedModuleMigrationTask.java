/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.migration.task;

import info.magnolia.module.InstallContext;
import info.magnolia.module.delta.AbstractTask;
import info.magnolia.module.delta.TaskExecutionException;

import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Base of a module's migration step: runs the rename/id change part, then the module's extra part,
 * on the config workspace, and saves. Reports go to the install context.
 */
public abstract class AbstractSTKRelatedModuleMigrationTask extends AbstractTask {

    private final String moduleName;
    private final boolean disposeObservation;
    private final List<String> siteDefinitions;
    private InstallContext installContext;

    public AbstractSTKRelatedModuleMigrationTask(String taskName, String taskDescription, String moduleName, boolean disposeObservation, List<String> siteDefinitions) {
        super(taskName, taskDescription);
        this.moduleName = moduleName;
        this.disposeObservation = disposeObservation;
        this.siteDefinitions = siteDefinitions;
    }

    @Override
    public void execute(InstallContext ctx) throws TaskExecutionException {
        this.installContext = ctx;
        executeRenameAndChangeId(ctx);
        executeExtraMigrationTask(ctx);
        try {
            getSession().save();
        } catch (RepositoryException e) {
            throw new TaskExecutionException("Could not save the migration of " + moduleName, e);
        }
    }

    protected abstract void executeRenameAndChangeId(InstallContext installContext) throws TaskExecutionException;

    protected abstract void executeExtraMigrationTask(InstallContext installContext) throws TaskExecutionException;

    public String getModuleName() {
        return moduleName;
    }

    /**
     * The config workspace session of the install.
     */
    protected Session getSession() {
        try {
            return installContext.getJCRSession("config");
        } catch (RepositoryException e) {
            throw new RuntimeException(e);
        }
    }

    protected void reportSystem(String message) {
        installContext.info(message);
    }

    protected void reportException(Exception e) {
        installContext.warn("Migration of " + moduleName + " failed: " + e);
    }
}
