/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.site;

import info.magnolia.cms.beans.config.URI2RepositoryMapping;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A configured site (/modules/multisite/config/sites/NAME) with its URI-to-repository mappings.
 */
public class Site {

    private String name;
    private Map<String, URI2RepositoryMapping> mappings = new LinkedHashMap<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, URI2RepositoryMapping> getMappings() {
        return mappings;
    }

    public void setMappings(Map<String, URI2RepositoryMapping> mappings) {
        this.mappings = mappings;
    }
}
