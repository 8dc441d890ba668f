package info.magnolia.module.exchangetransactional;

import info.magnolia.license.LicenseManager;

/**
 * Module class of transactional activation.
 */
public class ExchangeTransactionalModule {

    public static final String NAME = "exchange-transactional";

    /**
     * Whether the host's licence manager holds a valid licence for this module.
     */
    public static boolean isLicenseValid() {
        return LicenseManager.getInstance().isLicenseValid(NAME);
    }
}
