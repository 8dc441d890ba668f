/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.delta;

import info.magnolia.module.InstallContext;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

/**
 * Removes a property if it exists.
 */
public class RemovePropertyTask extends AbstractRepositoryTask {

    private final String workspace;
    private final String path;
    private final String property;

    public RemovePropertyTask(String name, String description, String workspace, String path, String property) {
        super(name, description);
        this.workspace = workspace;
        this.path = path;
        this.property = property;
    }

    @Override
    protected void doExecute(InstallContext ctx) throws RepositoryException {
        Node node = ctx.getJCRSession(workspace).getNode(path);
        if (node.hasProperty(property)) {
            node.getProperty(property).remove();
        }
    }
}
