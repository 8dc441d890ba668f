/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.delta;

import info.magnolia.module.InstallContext;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

/**
 * Renames the nodes of the given type named oldName below path to newName.
 */
public class RenameNodesTask extends AbstractRepositoryTask {

    private final String workspace;
    private final String path;
    private final String oldName;
    private final String newName;
    private final String nodeType;

    public RenameNodesTask(String name, String description, String workspace, String path, String oldName, String newName, String nodeType) {
        super(name, description);
        this.workspace = workspace;
        this.path = path;
        this.oldName = oldName;
        this.newName = newName;
        this.nodeType = nodeType;
    }

    @Override
    protected void doExecute(InstallContext ctx) throws RepositoryException {
        rename(ctx.getJCRSession(workspace).getNode(BootstrapUtil.trim(path)));
    }

    private void rename(Node parent) throws RepositoryException {
        for (NodeIterator it = parent.getNodes(); it.hasNext();) {
            Node child = it.nextNode();
            if (child.getName().equals(oldName) && child.isNodeType(nodeType)) {
                String parentPath = "/".equals(parent.getPath()) ? "" : parent.getPath();
                parent.getSession().move(child.getPath(), parentPath + "/" + newName);
            } else {
                rename(child);
            }
        }
    }
}
