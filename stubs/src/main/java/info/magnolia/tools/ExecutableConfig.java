/* Stand-in for the CMS host's API (not the host itself): only the members the modules call. */
package info.magnolia.tools;

/**
 * Settings a launcher parsed from its command line for its executable.
 */
public interface ExecutableConfig {

    /**
     * @return the home folder whose properties the executable uses, or null for the default
     */
    String getHome();
}
