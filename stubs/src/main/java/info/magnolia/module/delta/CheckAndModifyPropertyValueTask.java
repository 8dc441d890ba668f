/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.delta;

import info.magnolia.module.InstallContext;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

/**
 * Replaces a property value only when it still holds the expected one; otherwise warns.
 */
public class CheckAndModifyPropertyValueTask extends AbstractRepositoryTask {

    private final String workspace;
    private final String path;
    private final String property;
    private final String expectedValue;
    private final String newValue;

    public CheckAndModifyPropertyValueTask(String name, String description, String workspace, String path, String property, String expectedValue, String newValue) {
        super(name, description);
        this.workspace = workspace;
        this.path = path;
        this.property = property;
        this.expectedValue = expectedValue;
        this.newValue = newValue;
    }

    @Override
    protected void doExecute(InstallContext ctx) throws RepositoryException {
        Node node = ctx.getJCRSession(workspace).getNode(path);
        if (node.hasProperty(property) && expectedValue.equals(node.getProperty(property).getString())) {
            node.setProperty(property, newValue);
        } else {
            ctx.warn("Property " + property + " at " + path + " was expected to be " + expectedValue + "; left unchanged.");
        }
    }
}
