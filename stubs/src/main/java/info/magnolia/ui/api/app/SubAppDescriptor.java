/* Stand-in for the CMS host's API (not the host itself): only the members the modules call. */
package info.magnolia.ui.api.app;

/**
 * Configuration of a sub-app (a node /modules/&lt;module&gt;/apps/&lt;app&gt;/subApps/&lt;name&gt; in config).
 */
public interface SubAppDescriptor {

    Class<? extends SubApp> getSubAppClass();
}
