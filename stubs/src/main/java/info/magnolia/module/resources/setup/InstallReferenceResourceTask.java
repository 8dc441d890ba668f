/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.resources.setup;

import info.magnolia.jcr.util.NodeUtil;
import info.magnolia.module.InstallContext;
import info.magnolia.module.delta.AbstractRepositoryTask;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

/**
 * Creates a reference resource at path that points at another resource.
 */
public class InstallReferenceResourceTask extends AbstractRepositoryTask {

    private final String path;
    private final String reference;
    private final String type;

    public InstallReferenceResourceTask(String path, String reference, String type, boolean bypass) {
        super("Install reference", "Installs " + path + " pointing at " + reference);
        this.path = path;
        this.reference = reference;
        this.type = type;
    }

    @Override
    protected void doExecute(InstallContext ctx) throws RepositoryException {
        Node node = NodeUtil.createPath(ctx.getJCRSession("resources").getRootNode(), path, "mgnl:content");
        node.setProperty("mgnl:template", type);
        node.setProperty("reference", reference);
    }
}
