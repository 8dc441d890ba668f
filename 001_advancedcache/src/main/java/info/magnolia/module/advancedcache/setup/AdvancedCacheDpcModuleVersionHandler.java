/*
 * Registers the module's update deltas on top of the default install handling. The only added
 * delta is for version 1.7, with an empty description. Its one task is wrapped in
 * IsInstallSamplesTask and bootstraps a sample rendering listener for server-side includes from a
 * single XML resource.
 */
package info.magnolia.module.advancedcache.setup;

import info.magnolia.module.DefaultModuleVersionHandler;
import info.magnolia.module.delta.BootstrapSingleResource;
import info.magnolia.module.delta.DeltaBuilder;
import info.magnolia.module.delta.IsInstallSamplesTask;

/**
 * VersionHandler for module AdvancedCacheDpcModule.
 */
public class AdvancedCacheDpcModuleVersionHandler extends DefaultModuleVersionHandler {

    public AdvancedCacheDpcModuleVersionHandler() {
        // BootstrapSingleResource gets empty name and description strings, and only the resource
        // path is given.
        register(DeltaBuilder.update("1.7", "").addTask(
                new IsInstallSamplesTask(
                        "Bootstrap sample SSI rendering listener",
                        "Bootstrap sample rendering listener for Server Side Includes",
                        new BootstrapSingleResource(
                                "",
                                "",
                                "/mgnl-bootstrap-samples/advanced-cache-dpc/config.server.rendering.engine.listeners.serverSideIncludesSample.xml")
                )

        ));

    }

}
