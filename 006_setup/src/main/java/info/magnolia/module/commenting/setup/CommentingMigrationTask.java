/*
 * Sets the templateScript property of the commenting module's comments component node to a fixed
 * FreeMarker script path as part of an STK-related module migration. The base migration task calls
 * executeExtraMigrationTask, which takes the task's session and hands it to perform, while
 * executeRenameAndChangeId is left empty. Any failure is logged to the install context, reported,
 * and rethrown so the install step fails.
 */
package info.magnolia.module.commenting.setup;

import info.magnolia.migration.task.AbstractSTKRelatedModuleMigrationTask;
import info.magnolia.module.InstallContext;
import info.magnolia.module.delta.TaskExecutionException;

import java.util.List;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Migrate the componenet comments.
 *
 *
 */
public class CommentingMigrationTask extends AbstractSTKRelatedModuleMigrationTask {

    /**
     * All arguments pass unchanged to the base migration task, which holds the module name and
     * site definitions.
     */
    public CommentingMigrationTask(String taskName, String taskDescription, String moduleName, final boolean disposeObservation, List<String> siteDefinition) {
        super(taskName, taskDescription, moduleName, disposeObservation, siteDefinition);
    }

    @Override
    protected void executeExtraMigrationTask(InstallContext installContext) throws TaskExecutionException {
        final Session session = getSession();
        try {
            reportSystem("Starting the extra task of CommentingMigrationTask");
            perform(session);
            reportSystem("Successfully executed the extra task of CommentingMigrationTask");

        } catch (Exception e) {
            installContext.error("Unable to handle CommentingMigrationTask for the following module: " + this.getModuleName(), e);
            reportException(e);
            throw new TaskExecutionException("Unable to handle CommentingMigrationTask for the following module: " + this.getModuleName(), e);
        }
    }

    @Override
    protected void executeRenameAndChangeId(InstallContext installContext) throws TaskExecutionException {
        // Nothing to rename.
    }

    private void perform(Session session) throws RepositoryException {
        final String commentsPath = "/modules/commenting/templates/components/comments";
        final String templateScriptProperty = "templateScript";
        final String commentsTemplatePath = "/info/magnolia/module/commenting/frontend/comments.ftl";

        // A missing node is only reported, never created, so sites without the comments component
        // are left untouched.
        if (session.nodeExists(commentsPath)) {
            final Node stkComments = session.getNode(commentsPath);

            // Both branches end with the same value, so an existing script path is overwritten and
            // running the task twice gives the same result.
            if (stkComments.hasProperty(templateScriptProperty)) {
                final Property prop = stkComments.getProperty(templateScriptProperty);
                prop.setValue(commentsTemplatePath);
            } else {
                stkComments.setProperty(templateScriptProperty, commentsTemplatePath);
            }
            reportSystem("Setting the following property '" + templateScriptProperty + "' with value '" + commentsTemplatePath + "'" + " to the node '" + stkComments.getPath() + "'");
        } else {
            reportSystem("Do nothing. Node '" + commentsPath + "' does not exist");
        }
    }
}
