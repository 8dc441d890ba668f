/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.resources.setup;

import info.magnolia.module.InstallContext;
import info.magnolia.module.delta.AbstractRepositoryTask;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Points reference resources whose target is missing at the target that now carries a file
 * extension (/a/b to /a/b.js), below the given path ("" = the whole workspace).
 */
public class UpdateResourceReferencesTask extends AbstractRepositoryTask {

    private final String path;

    public UpdateResourceReferencesTask(String path) {
        super("Update resource references", "Updates references to renamed resources");
        this.path = path;
    }

    @Override
    protected void doExecute(InstallContext ctx) throws RepositoryException {
        Session session = ctx.getJCRSession("resources");
        update(session, session.getNode(path.isEmpty() ? "/" : path));
    }

    private void update(Session session, Node node) throws RepositoryException {
        if (node.hasProperty("reference")) {
            String target = node.getProperty("reference").getString();
            int slash = target.lastIndexOf('/');
            String parentPath = slash <= 0 ? "/" : target.substring(0, slash);
            if (!session.nodeExists(target) && session.nodeExists(parentPath)) {
                Node parent = session.getNode(parentPath);
                String name = target.substring(target.lastIndexOf('/') + 1);
                for (NodeIterator it = parent.getNodes(); it.hasNext();) {
                    Node candidate = it.nextNode();
                    if (candidate.getName().startsWith(name + ".")) {
                        node.setProperty("reference", candidate.getPath());
                        break;
                    }
                }
            }
        }
        for (NodeIterator it = node.getNodes(); it.hasNext();) {
            update(session, it.nextNode());
        }
    }
}
