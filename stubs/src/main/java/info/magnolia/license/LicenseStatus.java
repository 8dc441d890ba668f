/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.license;

/**
 * Result of a module's licence check: a status code and a message.
 */
public class LicenseStatus {

    private final int status;
    private final String message;
    private final License license;

    public LicenseStatus(int status, String message, License license) {
        this.status = status;
        this.message = message;
        this.license = license;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public License getLicense() {
        return license;
    }
}
