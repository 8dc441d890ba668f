/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.cms.security;

/**
 * The user of a context.
 */
public interface User {

    String getName();
}
