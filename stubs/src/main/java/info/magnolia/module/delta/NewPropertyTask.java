/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.delta;

import info.magnolia.module.InstallContext;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

/**
 * Adds a string property; an existing one is left and warned about.
 */
public class NewPropertyTask extends SetPropertyTask {

    public NewPropertyTask(String name, String description, String workspace, String path, String property, String value) {
        super(name, description, workspace, path, property, value);
    }

    @Override
    protected void doExecute(InstallContext ctx) throws RepositoryException {
        Node node = ctx.getJCRSession(workspace).getNode(path);
        if (node.hasProperty(property)) {
            ctx.warn("Property " + property + " already exists at " + path + "; left unchanged.");
        } else {
            super.doExecute(ctx);
        }
    }
}
