/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.resources.setup;

import info.magnolia.module.InstallContext;
import info.magnolia.module.delta.AbstractRepositoryTask;
import info.magnolia.module.delta.Task;
import info.magnolia.module.delta.TaskExecutionException;

import java.util.Set;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Restores the file extension of the listed resources: a node stored without it (/a/b for /a/b.js)
 * is renamed to the listed path; then the follow-up task runs (e.g. to update references).
 */
public class ResourceCleanUpTask extends AbstractRepositoryTask {

    private final Set<String> paths;
    private final Task followUp;

    public ResourceCleanUpTask(String name, String description, Set<String> paths, Task followUp) {
        super(name, description);
        this.paths = paths;
        this.followUp = followUp;
    }

    @Override
    protected void doExecute(InstallContext ctx) throws RepositoryException, TaskExecutionException {
        Session session = ctx.getJCRSession("resources");
        for (String path : paths) {
            String bare = path.substring(0, path.lastIndexOf('.'));
            if (!session.nodeExists(path) && session.nodeExists(bare)) {
                session.move(bare, path);
                ctx.info("Renamed resources:" + bare + " to " + path);
            }
        }
        if (followUp != null) {
            followUp.execute(ctx);
        }
    }
}
