/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.cms.core;

import info.magnolia.init.MagnoliaConfigurationProperties;
import info.magnolia.objectfactory.Components;

/**
 * Static access to the host's properties.
 */
public final class SystemProperty {

    private SystemProperty() {
    }

    public static String getProperty(String name) {
        return Components.getComponent(MagnoliaConfigurationProperties.class).getProperty(name);
    }

    public static boolean getBooleanProperty(String name) {
        return Boolean.parseBoolean(getProperty(name));
    }
}
