/*
 * Declares the module's update steps: for version 4.3 it registers one delta that bootstraps four
 * XML resources (the config node, an admin menu entry and two module list pages), grouped as a
 * single task that the inherited version handler runs when that update applies.
 */
package info.magnolia.module.storeclient.setup;

import info.magnolia.module.DefaultModuleVersionHandler;
import info.magnolia.module.delta.ArrayDelegateTask;
import info.magnolia.module.delta.BootstrapSingleModuleResource;
import info.magnolia.module.delta.DeltaBuilder;
import info.magnolia.module.delta.Task;

/**
 * Handles store client version updates in a CMS.
 *
 */
public class MagnoliaStoreModuleVersionHandler extends DefaultModuleVersionHandler {
    /**
     * Registering in the constructor puts the delta in place before the inherited handler chooses
     * which updates to run.
     */
    public MagnoliaStoreModuleVersionHandler() {

        // The four bootstraps sit in one ArrayDelegateTask with empty name and description, so
        // they run as a single task in the listed order.
        this.register(DeltaBuilder.update("4.3", "")
                .addTask(new ArrayDelegateTask("", "", new Task[]{
                new BootstrapSingleModuleResource("Config",
                        "Adds the config node", "config.modules.storeclient.config.xml"),
                new BootstrapSingleModuleResource("Module store menu",
                        "Adds the module store menu",
                "config.modules.adminInterface.config.menu.store-client.xml"),
                new BootstrapSingleModuleResource("All modules list page",
                        "Adds the all modules list page",
                        "config.modules.storeclient.pages.allModulesList.xml"),
                new BootstrapSingleModuleResource("Installed modules list page",
                        "Adds the installed modules list page",
                        "config.modules.storeclient.pages.installedModulesList.xml")})));
    }
}
