/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.license;

/**
 * The host's licence manager. This stand-in ALWAYS refuses: it holds no licence, so every
 * check is invalid.
 */
public final class LicenseManager {

    private static final LicenseManager INSTANCE = new LicenseManager();

    private LicenseManager() {
    }

    public static LicenseManager getInstance() {
        return INSTANCE;
    }

    public boolean isLicenseValid(String moduleName) {
        return getLicense(moduleName).isValid();
    }

    public License getLicense(String moduleName) {
        return new License(moduleName);
    }

    /**
     * Asks the module for its status under the (refused) licence of moduleName.
     */
    public LicenseStatus checkLicense(EnterpriseLicensedModule module, String moduleName) {
        return module.checkLicense(getLicense(moduleName));
    }
}
