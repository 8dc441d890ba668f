/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.delta;

import info.magnolia.init.ClasspathResources;
import info.magnolia.module.InstallContext;

import javax.jcr.RepositoryException;

/**
 * Imports all bootstrap files of the module being installed (/mgnl-bootstrap/MODULE/), or its
 * samples (/mgnl-bootstrap-samples/MODULE/), parents first.
 */
public class ModuleBootstrapTask extends AbstractRepositoryTask {

    private final String folder;

    public ModuleBootstrapTask() {
        this("mgnl-bootstrap");
    }

    protected ModuleBootstrapTask(String folder) {
        super("Bootstrap", "Imports the module's bootstrap files from /" + folder + "/.");
        this.folder = folder;
    }

    @Override
    protected void doExecute(InstallContext ctx) throws RepositoryException, TaskExecutionException {
        for (String resource : BootstrapUtil.sortParentsFirst(ClasspathResources.list(folder + "/" + ctx.getCurrentModuleDefinition().getName()))) {
            if (resource.endsWith(".xml")) {
                BootstrapUtil.importResource(resource);
            }
        }
    }
}
