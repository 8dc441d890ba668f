/*
 * Sets out the module's upgrade path as a series of version deltas, and adds the Google Analytics
 * script installation to fresh installs. One shared task checks at run time whether
 * standard-templating-kit is installed or registered, then runs the matching variant of
 * InstallGoogleAnalyticsJavascriptsTask. Because of this, a new install and an update through 1.3
 * perform the same script setup.
 */
package info.magnolia.module.googleanalytics.setup;

import com.google.common.collect.Sets;

import info.magnolia.module.DefaultModuleVersionHandler;
import info.magnolia.module.InstallContext;
import info.magnolia.module.delta.BootstrapSingleModuleResource;
import info.magnolia.module.delta.DeltaBuilder;
import info.magnolia.module.delta.IsModuleInstalledOrRegistered;
import info.magnolia.module.delta.NodeExistsDelegateTask;
import info.magnolia.module.delta.PropertyValueDelegateTask;
import info.magnolia.module.delta.RemoveNodeTask;
import info.magnolia.module.delta.RemovePropertyTask;
import info.magnolia.module.delta.Task;
import info.magnolia.module.resources.setup.ResourceCleanUpTask;
import info.magnolia.module.resources.setup.UpdateResourceReferencesTask;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsVersionHandler extends DefaultModuleVersionHandler {
    /**
     * Built once per handler and reused by both the 1.3 delta and getExtraInstallTasks. The true
     * variant also wires the scripts into the templating kit loaders, while the false variant only
     * installs the script files.
     */
    private Task installGaResources = new IsModuleInstalledOrRegistered("Install Google Analytics resources", "standard-templating-kit", new InstallGoogleAnalyticsJavascriptsTask(true), new InstallGoogleAnalyticsJavascriptsTask(false));

    public GoogleAnalyticsVersionHandler() {

        // Config
        register(DeltaBuilder.checkPrecondition("1.0", "1.1"));

        // Anyone updating to 1.1 gets the site configuration bootstrapped from the named XML
        // resource.
        register(DeltaBuilder.update("1.1", "")
                .addTask(new BootstrapSingleModuleResource("Register the site configuration", "", "config.modules.google-analytics.config.sites.site.xml")));

        // Delete old javaScripts
        register(DeltaBuilder.update("1.1.2", "")
                .addTask(new NodeExistsDelegateTask("Check and delete old javascripts for GA", "Check if old javascripts for GA exist in 'Resources' and remove them", "resources", "/templating-kit/js/all/jquery-gatracker",new RemoveNodeTask("","","resources","/templating-kit/js/all/jquery-gatracker")))
                .addTask(new NodeExistsDelegateTask("Check and delete old javascripts for GA", "Check if old javascripts for GA exist in 'Resources' and remove them", "resources", "/templating-kit/js/all/init-gatracker",new RemoveNodeTask("","","resources","/templating-kit/js/all/init-gatracker"))));

        // New JavaScripts
        register(DeltaBuilder.update("1.3", "")
                .addTask(installGaResources));


        // Removes the version property from init-gatracker only when that property holds the value
        // UTF-8. It then runs a resource cleanup over both script paths, together with a reference
        // update.
        register(DeltaBuilder.update("1.3.1", "")
                .addTask(new PropertyValueDelegateTask("Fix encoding wrongly passed as version", "", "resources", "/google-analytics/js/init-gatracker", "version", "UTF-8", false, new RemovePropertyTask("", "", "resources", "/google-analytics/js/init-gatracker", "version")))
                .addTask(new ResourceCleanUpTask("Restore extensions for GA resources", "", Sets.newHashSet("/google-analytics/js/jquery-gatracker.js", "/google-analytics/js/init-gatracker.js"), new UpdateResourceReferencesTask(""))));

    }

    /**
     * Fresh installs run the same script task as the 1.3 update, so templating kit detection
     * behaves the same in both cases.
     */
    @Override
    protected List<Task> getExtraInstallTasks(InstallContext ctx) {
        // A new list is created on every call and holds only the shared script task.
        List<Task> installTasks = new ArrayList<Task>();
        installTasks.add(installGaResources);
        return installTasks;
    }
}
