/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.delta;

import info.magnolia.module.InstallContext;

import javax.jcr.RepositoryException;

/**
 * Runs ifTrue when the node exists, else ifFalse.
 */
public class NodeExistsDelegateTask extends ConditionalDelegateTask {

    private final String workspace;
    private final String path;

    public NodeExistsDelegateTask(String name, String description, String workspace, String path, Task ifTrue) {
        this(name, description, workspace, path, ifTrue, null);
    }

    public NodeExistsDelegateTask(String name, String description, String workspace, String path, Task ifTrue, Task ifFalse) {
        super(name, description, ifTrue, ifFalse);
        this.workspace = workspace;
        this.path = path;
    }

    @Override
    protected boolean condition(InstallContext ctx) throws RepositoryException {
        return ctx.getJCRSession(workspace).nodeExists(BootstrapUtil.trim(path));
    }
}
