/*
 * Describes a licensed module that supports the one edition in getSupportedEditions, allows demo
 * use and does not force a check. checkLicense maps the result of LicenseUtil.isLicensed for NAME
 * to a LicenseStatus with code 0 when licensed and 2 otherwise, always with an empty message and
 * the given license.
 */
package info.magnolia.module.advancedcache;

import info.magnolia.license.EnterpriseLicensedModule;
import info.magnolia.license.License;
import info.magnolia.license.LicenseStatus;
import info.magnolia.license.LicenseUtil;

/**
 * Module descriptor AdvancedCacheDpcModule.
 */
public class AdvancedCacheDpcModule implements EnterpriseLicensedModule {

    public static final String NAME = "advanced-cache-dpc";

    @Override
    public String[] getSupportedEditions() {
        return new String[]{"enterprise-professional"};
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
        if (isLicenseValid()) {
            return new LicenseStatus(0, "", license);
        }
        return new LicenseStatus(2, "", license);
    }

    /**
     * FragmentInjectionListener calls this on every shouldProcess; final, so subclasses cannot
     * change the check.
     */
    public final boolean isLicenseValid() {
        return LicenseUtil.isLicensed(NAME);
    }

}
