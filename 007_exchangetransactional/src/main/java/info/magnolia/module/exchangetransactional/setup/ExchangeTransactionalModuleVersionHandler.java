/*
 * Installs and updates the module by rewiring Magnolia's activation setup in the config workspace.
 * The receive filter class at /server/filters/activation is switched to XAReceiveFilter, and the
 * activation app's sub app class is switched to XAActivationSubApp. Three Task fields are built
 * once and reused, and setActivationSubAppClass serves both fresh installs and the 2.2 update. The
 * constructor registers version deltas, and the two overridden hooks supply the install-time task
 * lists.
 */
package info.magnolia.module.exchangetransactional.setup;

import info.magnolia.module.DefaultModuleVersionHandler;
import info.magnolia.module.InstallContext;
import info.magnolia.module.activation.app.ActivationMainSubApp;
import info.magnolia.module.delta.ArrayDelegateTask;
import info.magnolia.module.delta.BootstrapSingleResource;
import info.magnolia.module.delta.CheckAndModifyPropertyValueTask;
import info.magnolia.module.delta.DeltaBuilder;
import info.magnolia.module.delta.ModuleBootstrapTask;
import info.magnolia.module.delta.NodeExistsDelegateTask;
import info.magnolia.module.delta.PropertyExistsDelegateTask;
import info.magnolia.module.delta.PropertyValueDelegateTask;
import info.magnolia.module.delta.RemoveNodeTask;
import info.magnolia.module.delta.RenameNodesTask;
import info.magnolia.module.delta.SetPropertyTask;
import info.magnolia.module.delta.Task;
import info.magnolia.module.exchangetransactional.app.XAActivationSubApp;
import info.magnolia.repository.RepositoryConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link info.magnolia.module.DefaultModuleVersionHandler} configuring a transactionally safe Activation app or sub app.
 *
 */
public class ExchangeTransactionalModuleVersionHandler extends DefaultModuleVersionHandler {

    // Legacy page
    protected static final String LEGACY_ACTIVATION_TOOL_PAGE = "modules/adminInterface/pages/activationTools";

    // App names
    protected static final String APP_LAUCHER_TOOLS_GROUP = "modules/ui-admincentral/config/appLauncherLayout/groups/tools/apps/";
    protected static final String ACTIVATION_APP_NAME = "activation";
    protected static final String XAACTIVATION_APP_NAME = "xaactivation";

    /**
     * Sets the class property to XAReceiveFilter only when it currently equals the stock
     * ReceiveFilter name; any other value is left alone, because the task for the non-matching
     * case is null.
     */
    private final Task setXaFilter = new PropertyValueDelegateTask( //
            "Activation configuration", //
            "Configures transactional receive filter.", //
            RepositoryConstants.CONFIG, "/server/filters/activation", "class", "info.magnolia.module.activation.ReceiveFilter", false, //
            new SetPropertyTask(RepositoryConstants.CONFIG, "/server/filters/activation", "class", "info.magnolia.module.exchangetransactional.XAReceiveFilter"), //
            null //
    );

    /**
     * Renames the launcher entry from "activation" to "xaactivation" under the tools group; the
     * 2.2 delta later renames it back.
     */
    private final Task setXaApp = new RenameNodesTask( //
            "Rename node", //
            "Rename app node in appLauncher in order to use XAActivation app.", //
            RepositoryConstants.CONFIG, "/" + APP_LAUCHER_TOOLS_GROUP, ACTIVATION_APP_NAME, XAACTIVATION_APP_NAME, "mgnl:contentNode");

    /**
     * Runs the modification only when the subAppClass property exists.
     * CheckAndModifyPropertyValueTask then replaces ActivationMainSubApp's class name with
     * XAActivationSubApp's, so an installation with a different custom class keeps it.
     */
    private final Task setActivationSubAppClass = new PropertyExistsDelegateTask( //
            "Update subApp Class from 'info.magnolia.module.activation.app.ActivationMainSubApp' to 'info.magnolia.module.exchangetransactional.app.XAActivationSubApp'", //
            "", //
            RepositoryConstants.CONFIG, "/modules/activation/apps/activation/subApps/activation", "subAppClass", //
            new CheckAndModifyPropertyValueTask("", "", RepositoryConstants.CONFIG, "/modules/activation/apps/activation/subApps/activation", "subAppClass", ActivationMainSubApp.class.getName(), XAActivationSubApp.class.getName()));

    public ExchangeTransactionalModuleVersionHandler() {
        // Updating to 1.3 requires at least version 1.2.2
        register(DeltaBuilder.checkPrecondition("1.2.2", "1.3"));

        // The 2.1.1 update bootstraps the separate app definition from the module's XML resource
        // and then points the launcher at it through setXaApp.
        register(DeltaBuilder.update("2.1.1", "")
                .addTask(new BootstrapSingleResource("Bootstrap app", "Bootstrap XAAactivation app.", "/info/magnolia/module/exchangetransactional/setup/config.modules.exchange-transactional.apps.xml"))
                .addTask(setXaApp));

        // Remove deprecated page
        register(DeltaBuilder.update("2.1.4", "")
                .addTask(new NodeExistsDelegateTask("Remove deprecated tool page if exists.", String.format("Removes deprecated page '%s' if exists.", LEGACY_ACTIVATION_TOOL_PAGE), RepositoryConstants.CONFIG, "/" + LEGACY_ACTIVATION_TOOL_PAGE, new RemoveNodeTask("Remove deprecated tool page", String.format("Removes deprecated page '%s'.", LEGACY_ACTIVATION_TOOL_PAGE), RepositoryConstants.CONFIG, "/" + LEGACY_ACTIVATION_TOOL_PAGE))));

        // The 2.2 update reverses the 2.1.1 arrangement. It deletes the module's own apps node,
        // switches the stock activation sub app to XAActivationSubApp, and renames the launcher
        // entry from "xaactivation" back to "activation". Each node step is wrapped in an
        // existence check so that missing nodes are skipped.
        register(DeltaBuilder.update("2.2", "")
                .addTask(new ArrayDelegateTask("Merge exchange transactional into activation tools", //
                        new Task[] { //
                                new NodeExistsDelegateTask( //
                                        "Delete xaactivation App from modules", //
                                        "", "config", "/modules/exchange-transactional/apps", //
                                        new RemoveNodeTask("", "", RepositoryConstants.CONFIG, "/modules/exchange-transactional/apps")), setActivationSubAppClass, //
                                new NodeExistsDelegateTask( //
                                        "Update modules/ui-admincentral/config/appLauncherLayout/groups/tools", //
                                        "", "config", "/" + APP_LAUCHER_TOOLS_GROUP + XAACTIVATION_APP_NAME, //
                                        new RenameNodesTask("", "", RepositoryConstants.CONFIG, "/" + APP_LAUCHER_TOOLS_GROUP, XAACTIVATION_APP_NAME, ACTIVATION_APP_NAME, "mgnl:contentNode")) })));
    }

    /**
     * Replaces the default basic install tasks entirely rather than extending them, because super
     * is not called. The filter switch runs first, and then the module's bootstrap files are
     * imported.
     */
    @Override
    protected List<Task> getBasicInstallTasks(final InstallContext installContext) {
        List<Task> installTasks = new ArrayList<>();
        installTasks.add(setXaFilter);
        installTasks.add(new ModuleBootstrapTask());

        return installTasks;
    }

    /**
     * Keeps the default extra install tasks and appends the sub app class update, so a fresh
     * install ends in the same state as an update through 2.2.
     */
    @Override
    protected List<Task> getExtraInstallTasks(final InstallContext installContext) {
        List<Task> tasks = new ArrayList<>();
        tasks.addAll(super.getExtraInstallTasks(installContext));
        tasks.add(setActivationSubAppClass);
        return tasks;
    }
}
