/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.jcr.util;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

/**
 * Property helpers.
 */
public final class PropertyUtil {

    private PropertyUtil() {
    }

    /**
     * The string value of the property, or null when it does not exist.
     */
    public static String getString(Node node, String name) {
        return getString(node, name, null);
    }

    public static String getString(Node node, String name, String defaultValue) {
        try {
            return node.hasProperty(name) ? node.getProperty(name).getString() : defaultValue;
        } catch (RepositoryException e) {
            return defaultValue;
        }
    }
}
