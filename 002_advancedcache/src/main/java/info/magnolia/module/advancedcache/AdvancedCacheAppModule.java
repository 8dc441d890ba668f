/*
 * Registers the advanced cache app as an enterprise-licensed module that allows demo use and skips
 * forced checks. checkLicense asks the license manager about the advanced-cache-app license and
 * wraps the answer in a status.
 */
package info.magnolia.module.advancedcache;

import info.magnolia.license.EnterpriseLicensedModule;
import info.magnolia.license.License;
import info.magnolia.license.LicenseManager;
import info.magnolia.license.LicenseStatus;

public class AdvancedCacheAppModule implements EnterpriseLicensedModule {

    @Override
    public String[] getSupportedEditions() {
        return new String[]{"enterprise"};
    }

    @Override
    public boolean isDemoAllowed() {
        return true;
    }

    @Override
    public boolean isForceCheck() {
        return false;
    }


    @Override
    public LicenseStatus checkLicense(final License license) {
        // The status code is 0 when the license manager reports the app valid and 2 otherwise; the
        // message is always empty.
        if (isLicenseValid()) {
            return new LicenseStatus(0, "", license);
        } else {
            return new LicenseStatus(2, "", license);
        }
    }

    public final boolean isLicenseValid() {
        final String app = "advanced-cache-app";
        return LicenseManager.getInstance().isLicenseValid(app);
    }
}
