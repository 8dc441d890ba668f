/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.license;

/**
 * Licence helpers.
 */
public final class LicenseUtil {

    private LicenseUtil() {
    }

    public static boolean isLicensed(String moduleName) {
        return LicenseManager.getInstance().isLicenseValid(moduleName);
    }
}
