/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.cms.util;

import info.magnolia.cms.core.Content;
import info.magnolia.cms.core.NodeData;

import javax.jcr.RepositoryException;

/**
 * Helpers for {@link NodeData}.
 */
public final class NodeDataUtil {

    private NodeDataUtil() {
    }

    /**
     * The property of content by name; if it does not exist yet it is created empty.
     */
    public static NodeData getOrCreate(Content content, String name) throws RepositoryException {
        if (!content.hasNodeData(name)) {
            content.setNodeData(name, "");
        }
        return content.getNodeData(name);
    }
}
