/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.delta;

import info.magnolia.module.InstallContext;

import javax.jcr.RepositoryException;

/**
 * Removes a node.
 */
public class RemoveNodeTask extends AbstractRepositoryTask {

    private final String workspace;
    private final String path;

    public RemoveNodeTask(String name, String description, String workspace, String path) {
        super(name, description);
        this.workspace = workspace;
        this.path = path;
    }

    @Override
    protected void doExecute(InstallContext ctx) throws RepositoryException {
        ctx.getJCRSession(workspace).getNode(BootstrapUtil.trim(path)).remove();
    }
}
