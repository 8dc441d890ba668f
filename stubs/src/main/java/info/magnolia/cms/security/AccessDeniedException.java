/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.cms.security;

/**
 * Thrown when the current user may not access an item.
 */
public class AccessDeniedException extends javax.jcr.AccessDeniedException {

    public AccessDeniedException(String message) {
        super(message);
    }
}
