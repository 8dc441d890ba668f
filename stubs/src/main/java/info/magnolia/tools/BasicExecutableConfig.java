/* Stand-in for the CMS host's API (not the host itself): only the members the modules call. */
package info.magnolia.tools;

/**
 * Settings common to all tools: the home folder.
 */
public class BasicExecutableConfig implements ExecutableConfig {

    private String home;

    @Override
    public String getHome() {
        return home;
    }

    public void setHome(String home) {
        this.home = home;
    }
}
