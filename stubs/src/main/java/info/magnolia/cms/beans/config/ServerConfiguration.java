/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.cms.beans.config;

import info.magnolia.cms.core.SystemProperty;

/**
 * Whether this instance is an authoring (admin) one: property magnolia.server.admin, default true.
 */
public class ServerConfiguration {

    public boolean isAdmin() {
        String admin = SystemProperty.getProperty("magnolia.server.admin");
        return admin == null || Boolean.parseBoolean(admin);
    }
}
