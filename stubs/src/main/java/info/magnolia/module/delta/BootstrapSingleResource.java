/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.delta;

import info.magnolia.module.InstallContext;

import javax.jcr.RepositoryException;

/**
 * Imports one bootstrap file (system view XML) from the class path; workspace and path come from
 * its file name.
 */
public class BootstrapSingleResource extends AbstractRepositoryTask {

    private final String resource;

    public BootstrapSingleResource(String name, String description, String resource) {
        super(name, description);
        this.resource = resource;
    }

    protected String getResource(InstallContext ctx) {
        return resource;
    }

    @Override
    protected void doExecute(InstallContext ctx) throws RepositoryException, TaskExecutionException {
        BootstrapUtil.importResource(getResource(ctx));
    }
}
