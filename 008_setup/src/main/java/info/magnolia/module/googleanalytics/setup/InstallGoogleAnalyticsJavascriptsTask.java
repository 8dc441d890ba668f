/*
 * Bundles the repository steps that put the two Google Analytics scripts into the resources
 * workspace and, when asked, links them into the templating kit's desktop and mobile script
 * loaders. Each step is wrapped in a node existence check. On a rerun, scripts that are already
 * present are not installed again, and loader references that already exist are repointed instead
 * of created anew.
 */
package info.magnolia.module.googleanalytics.setup;

import info.magnolia.module.delta.ArrayDelegateTask;
import info.magnolia.module.delta.NodeExistsDelegateTask;
import info.magnolia.module.delta.RemoveNodeTask;
import info.magnolia.module.delta.SetPropertyTask;
import info.magnolia.module.googleanalytics.model.GoogleAnalyticsJSResourceModel;
import info.magnolia.module.resources.ResourceTypes;
import info.magnolia.module.resources.setup.InstallReferenceResourceTask;
import info.magnolia.module.resources.setup.InstallTextResourceTask;

public class InstallGoogleAnalyticsJavascriptsTask extends ArrayDelegateTask {

    protected final static String INIT_GATRACKER = "init-gatracker";
    protected final static String JQUERY_GATRACKER = "jquery-gatracker";
    protected final static String RESOURCES_REFERENCE = "resources:reference";

    protected final static String DEFAULT_JS_PATH = "/google-analytics/js/";

    protected final static String STK_JS_RESOURCES_PATH = "/templating-kit/js/";
    /**
     * Resolves to /templating-kit/js/ga/, a folder the constructor removes if it exists.
     */
    protected final static String STK_JS_RESOURCES_PATH_GA = STK_JS_RESOURCES_PATH + "ga/";

    // jquery
    protected final static String SCRIPLOADER_PATH_PLUGINS = STK_JS_RESOURCES_PATH + "scriptloader-plugin.js/";
    /**
     * Loader folder for mobile pages; the constant above is its desktop counterpart. Each folder
     * gets one reference node per script.
     */
    protected final static String SCRIPLOADER_PATH_PLUGINS_MOBILE = STK_JS_RESOURCES_PATH + "mobile-scriptloader-plugin.js/";

    /**
     * Resolves to /google-analytics/js/jquery-gatracker.js. Instance fields are initialised before
     * the constructor body runs, so the tasks built below already see the full paths.
     */
    private String GA_PLUGIN_PATH = DEFAULT_JS_PATH + JQUERY_GATRACKER + ".js";
    private String GA_INIT_PATH = DEFAULT_JS_PATH + INIT_GATRACKER + ".js";

    /**
     * The version handler sets this flag from whether standard-templating-kit is installed or
     * registered. It controls only the loader reference steps.
     */
    public InstallGoogleAnalyticsJavascriptsTask(boolean stkIsInstalled) {
        super("Install javascripts for GA", "Installing all Java Scripts needed for Google Analytics into 'Resources'");

        //install js files in resources anyway
        addTask(new NodeExistsDelegateTask("", "", "resources", GA_PLUGIN_PATH, null, new InstallTextResourceTask(GA_PLUGIN_PATH, "resources:js", "UTF-8", null, null, null, null, false, false)));
        // The init script is installed as processed JavaScript bound to
        // GoogleAnalyticsJSResourceModel, while the plugin is installed as plain js. Like the
        // plugin, it is installed only when no node exists at its path, so an existing copy is
        // left untouched.
        addTask(new NodeExistsDelegateTask("", "", "resources", GA_INIT_PATH, null, new InstallTextResourceTask(GA_INIT_PATH, ResourceTypes.PROCESSED_JS, "UTF-8", null, null, null, GoogleAnalyticsJSResourceModel.class.getName(), false, false)));

        // remove old ga files path (if they exist)
        addTask(new NodeExistsDelegateTask("", "", "resources", STK_JS_RESOURCES_PATH_GA, new RemoveNodeTask("", "", "resources", STK_JS_RESOURCES_PATH_GA)));

        // For each loader folder and script, an existing reference node has its reference property
        // repointed at the script path; otherwise a new reference resource is created. Example:
        // /templating-kit/js/scriptloader-plugin.js/jquery-gatracker ends up referencing
        // /google-analytics/js/jquery-gatracker.js.
        if (stkIsInstalled) {
            // define loading from templating-kit resources (using jquery loader)
            addTask(new NodeExistsDelegateTask("", "", "resources", SCRIPLOADER_PATH_PLUGINS + JQUERY_GATRACKER,
                    new SetPropertyTask("resources", SCRIPLOADER_PATH_PLUGINS + JQUERY_GATRACKER, "reference", GA_PLUGIN_PATH),
                    new InstallReferenceResourceTask(SCRIPLOADER_PATH_PLUGINS + JQUERY_GATRACKER, GA_PLUGIN_PATH, RESOURCES_REFERENCE, false)));
            addTask(new NodeExistsDelegateTask("", "", "resources", SCRIPLOADER_PATH_PLUGINS + INIT_GATRACKER,
                    new SetPropertyTask("resources", SCRIPLOADER_PATH_PLUGINS + INIT_GATRACKER, "reference", GA_INIT_PATH),
                    new InstallReferenceResourceTask(SCRIPLOADER_PATH_PLUGINS + INIT_GATRACKER, GA_INIT_PATH, RESOURCES_REFERENCE, false)));
            // The mobile loader receives the same two references as the desktop loader, built the
            // same way.
            addTask(new NodeExistsDelegateTask("", "", "resources", SCRIPLOADER_PATH_PLUGINS_MOBILE + JQUERY_GATRACKER,
                    new SetPropertyTask("resources", SCRIPLOADER_PATH_PLUGINS_MOBILE + JQUERY_GATRACKER, "reference", GA_PLUGIN_PATH),
                    new InstallReferenceResourceTask(SCRIPLOADER_PATH_PLUGINS_MOBILE + JQUERY_GATRACKER, GA_PLUGIN_PATH, RESOURCES_REFERENCE, false)));
            addTask(new NodeExistsDelegateTask("", "", "resources", SCRIPLOADER_PATH_PLUGINS_MOBILE + INIT_GATRACKER,
                    new SetPropertyTask("resources", SCRIPLOADER_PATH_PLUGINS_MOBILE + INIT_GATRACKER, "reference", GA_INIT_PATH),
                    new InstallReferenceResourceTask(SCRIPLOADER_PATH_PLUGINS_MOBILE + INIT_GATRACKER, GA_INIT_PATH, RESOURCES_REFERENCE, false)));

        }
    }
}
