/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.delta;

import info.magnolia.jcr.util.NodeUtil;
import info.magnolia.module.InstallContext;

import javax.jcr.RepositoryException;

/**
 * Creates the missing nodes of a path (type mgnl:content).
 */
public class CreateNodePathTask extends AbstractRepositoryTask {

    private final String workspace;
    private final String path;

    public CreateNodePathTask(String name, String description, String workspace, String path) {
        super(name, description);
        this.workspace = workspace;
        this.path = path;
    }

    @Override
    protected void doExecute(InstallContext ctx) throws RepositoryException {
        NodeUtil.createPath(ctx.getJCRSession(workspace).getRootNode(), path, "mgnl:content");
    }
}
