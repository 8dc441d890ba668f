/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.delta;

import info.magnolia.module.InstallContext;

/**
 * Imports /mgnl-bootstrap/MODULE/resource of the module being installed.
 */
public class BootstrapSingleModuleResource extends BootstrapSingleResource {

    private final String resource;

    public BootstrapSingleModuleResource(String name, String description, String resource) {
        super(name, description, resource);
        this.resource = resource;
    }

    @Override
    protected String getResource(InstallContext ctx) {
        return "/mgnl-bootstrap/" + ctx.getCurrentModuleDefinition().getName() + "/" + resource;
    }
}
