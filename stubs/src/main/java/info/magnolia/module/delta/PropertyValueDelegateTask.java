/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.delta;

import info.magnolia.module.InstallContext;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Runs ifTrue when the property has the expected value, else ifFalse. When propertyMustExist and
 * the property is missing, a warning is logged and nothing runs.
 */
public class PropertyValueDelegateTask extends ConditionalDelegateTask {

    private final String workspace;
    private final String path;
    private final String property;
    private final String expectedValue;
    private final boolean propertyMustExist;

    public PropertyValueDelegateTask(String name, String description, String workspace, String path, String property, String expectedValue, boolean propertyMustExist, Task ifTrue) {
        this(name, description, workspace, path, property, expectedValue, propertyMustExist, ifTrue, null);
    }

    public PropertyValueDelegateTask(String name, String description, String workspace, String path, String property, String expectedValue, boolean propertyMustExist, Task ifTrue, Task ifFalse) {
        super(name, description, ifTrue, ifFalse);
        this.workspace = workspace;
        this.path = path;
        this.property = property;
        this.expectedValue = expectedValue;
        this.propertyMustExist = propertyMustExist;
    }

    @Override
    protected void doExecute(InstallContext ctx) throws RepositoryException, TaskExecutionException {
        Session s = ctx.getJCRSession(workspace);
        if (propertyMustExist && !(s.nodeExists(path) && s.getNode(path).hasProperty(property))) {
            ctx.warn("Property " + property + " was expected to exist at " + path);
            return;
        }
        super.doExecute(ctx);
    }

    @Override
    protected boolean condition(InstallContext ctx) throws RepositoryException {
        Session s = ctx.getJCRSession(workspace);
        return s.nodeExists(path) && s.getNode(path).hasProperty(property)
                && expectedValue.equals(s.getNode(path).getProperty(property).getString());
    }
}
