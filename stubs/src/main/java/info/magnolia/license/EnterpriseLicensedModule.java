/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.license;

/**
 * A module whose use depends on a licence; the licence manager asks it for its status.
 */
public interface EnterpriseLicensedModule {

    LicenseStatus checkLicense(License license);

    String[] getSupportedEditions();

    boolean isDemoAllowed();

    boolean isForceCheck();
}
