/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.jcr.util;

import java.util.Calendar;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

/**
 * The host's node type names and the properties of its mixins.
 */
public final class NodeTypes {

    private NodeTypes() {
    }

    /** mgnl:contentNode. */
    public static final class ContentNode {
        public static final String NAME = "mgnl:contentNode";
    }

    /** mgnl:content. */
    public static final class Content {
        public static final String NAME = "mgnl:content";
    }

    /** mgnl:page. */
    public static final class Page {
        public static final String NAME = "mgnl:page";
    }

    /** mgnl:created mixin. */
    public static final class Created {
        public static final String CREATED = "mgnl:created";

        public static Calendar getCreated(Node node) throws RepositoryException {
            return node.hasProperty(CREATED) ? node.getProperty(CREATED).getDate() : null;
        }
    }

    /** mgnl:lastModified mixin. */
    public static final class LastModified {
        public static final String LAST_MODIFIED = "mgnl:lastModified";
        public static final String LAST_MODIFIED_BY = "mgnl:lastModifiedBy";

        public static Calendar getLastModified(Node node) throws RepositoryException {
            return node.hasProperty(LAST_MODIFIED) ? node.getProperty(LAST_MODIFIED).getDate() : null;
        }

        public static String getLastModifiedBy(Node node) throws RepositoryException {
            return node.hasProperty(LAST_MODIFIED_BY) ? node.getProperty(LAST_MODIFIED_BY).getString() : null;
        }
    }
}
