/* Stand-in for the CMS host's API (not the host itself): only the members the modules call. */
package info.magnolia.ui.api.app.registry;

import info.magnolia.ui.api.app.SubApp;
import info.magnolia.ui.api.app.SubAppDescriptor;

/**
 * Sub-app descriptor mapped from its config node; module descriptors extend it.
 */
public class ConfiguredSubAppDescriptor implements SubAppDescriptor {

    private Class<? extends SubApp> subAppClass;

    @Override
    public Class<? extends SubApp> getSubAppClass() {
        return subAppClass;
    }

    public void setSubAppClass(Class<? extends SubApp> subAppClass) {
        this.subAppClass = subAppClass;
    }
}
