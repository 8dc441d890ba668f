/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.license;

/**
 * A licence as the host holds it. This stand-in holds none: every licence is invalid.
 */
public class License {

    private final String moduleName;

    public License(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getModuleName() {
        return moduleName;
    }

    public boolean isValid() {
        return false;
    }
}
