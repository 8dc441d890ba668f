/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.license;

/**
 * Result of a module's licence check: its status code.
 */
public class LicenseStatus {

    private final int status;

    public LicenseStatus(int status, String message, License license) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
