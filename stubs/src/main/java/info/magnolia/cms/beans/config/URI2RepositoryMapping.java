/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.cms.beans.config;

/**
 * Maps URIs starting with a prefix to a workspace and a handle prefix in it.
 */
public class URI2RepositoryMapping {

    private String URIPrefix = "";
    private String repository;
    private String handlePrefix = "";

    public String getURIPrefix() {
        return URIPrefix;
    }

    public void setURIPrefix(String uriPrefix) {
        this.URIPrefix = uriPrefix;
    }

    public String getRepository() {
        return repository;
    }

    public void setRepository(String repository) {
        this.repository = repository;
    }

    public String getHandlePrefix() {
        return handlePrefix;
    }

    public void setHandlePrefix(String handlePrefix) {
        this.handlePrefix = handlePrefix;
    }
}
