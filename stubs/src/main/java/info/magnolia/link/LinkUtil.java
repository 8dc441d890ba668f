/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.link;

import info.magnolia.context.MgnlContext;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

/**
 * Links to content.
 */
public final class LinkUtil {

    private LinkUtil() {
    }

    /**
     * The link to the node as the browser asks for it: context path, node path, ".html".
     */
    public static String createLink(Node node) throws RepositoryException {
        return MgnlContext.getContextPath() + node.getPath() + ".html";
    }
}
