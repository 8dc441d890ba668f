/*
 * Extends the default install with two extra tasks, run in list order: extract the module's
 * bundled overlay files into the web application, then add PUT and DELETE to the allowed HTTP
 * methods of the allow-all IP rule.
 */
package info.magnolia.module.cmis.setup;

import info.magnolia.module.DefaultModuleVersionHandler;
import info.magnolia.module.InstallContext;
import info.magnolia.module.delta.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * Version handler for the CMIS module.
 */
public class CmisVersionHandler extends DefaultModuleVersionHandler {
    protected List<Task> getExtraInstallTasks(InstallContext installContext) {
        ArrayList<Task> tasks = new ArrayList<Task>();
        tasks.add(new ExtractOverlayFilesTask("Extract CMIS schemas and service definitions ",
                "", "/info/magnolia/module/cmis/overlay-files"));
        tasks.add(new SetAllowedHttpMethodsTask("Enable PUT and DELETE HTTP methods", "GET,POST,HEAD,PUT,DELETE"));
        return tasks;
    }

}
