/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.repository;

/**
 * Names of the host's workspaces.
 */
public interface RepositoryConstants {

    String CONFIG = "config";
    String WEBSITE = "website";
    String VERSION_STORE = "mgnlVersion";
    String SYSTEM = "mgnlSystem";
}
