/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.delta;

import info.magnolia.module.InstallContext;

import javax.jcr.RepositoryException;

/**
 * Sets a string property of an existing node.
 */
public class SetPropertyTask extends AbstractRepositoryTask {

    protected final String workspace;
    protected final String path;
    protected final String property;
    private final String value;

    public SetPropertyTask(String workspace, String path, String property, String value) {
        this("Set property", "Sets " + property + " of " + path, workspace, path, property, value);
    }

    public SetPropertyTask(String name, String description, String workspace, String path, String property, String value) {
        super(name, description);
        this.workspace = workspace;
        this.path = path;
        this.property = property;
        this.value = value;
    }

    @Override
    protected void doExecute(InstallContext ctx) throws RepositoryException {
        ctx.getJCRSession(workspace).getNode(path).setProperty(property, value);
    }
}
