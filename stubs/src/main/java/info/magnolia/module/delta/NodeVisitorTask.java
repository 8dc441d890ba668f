/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.delta;

import info.magnolia.module.InstallContext;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

/**
 * Visits the node at path and all below it; operates on those that match.
 */
public abstract class NodeVisitorTask extends AbstractRepositoryTask {

    private final String workspace;
    private final String path;

    public NodeVisitorTask(String name, String description, String workspace, String path) {
        super(name, description);
        this.workspace = workspace;
        this.path = path;
    }

    @Override
    protected void doExecute(InstallContext ctx) throws RepositoryException {
        visit(ctx, ctx.getJCRSession(workspace).getNode(path));
    }

    private void visit(InstallContext ctx, Node node) throws RepositoryException {
        if (nodeMatches(node)) {
            operateOnNode(ctx, node);
        }
        for (NodeIterator it = node.getNodes(); it.hasNext();) {
            visit(ctx, it.nextNode());
        }
    }

    protected abstract boolean nodeMatches(Node node);

    protected abstract void operateOnNode(InstallContext installContext, Node node);
}
