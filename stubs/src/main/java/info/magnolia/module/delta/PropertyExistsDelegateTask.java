/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.delta;

import info.magnolia.module.InstallContext;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Runs ifTrue when the property exists, else ifFalse.
 */
public class PropertyExistsDelegateTask extends ConditionalDelegateTask {

    private final String workspace;
    private final String path;
    private final String property;

    public PropertyExistsDelegateTask(String name, String description, String workspace, String path, String property, Task ifTrue) {
        this(name, description, workspace, path, property, ifTrue, null);
    }

    public PropertyExistsDelegateTask(String name, String description, String workspace, String path, String property, Task ifTrue, Task ifFalse) {
        super(name, description, ifTrue, ifFalse);
        this.workspace = workspace;
        this.path = path;
        this.property = property;
    }

    @Override
    protected boolean condition(InstallContext ctx) throws RepositoryException {
        Session s = ctx.getJCRSession(workspace);
        return s.nodeExists(path) && s.getNode(path).hasProperty(property);
    }
}
