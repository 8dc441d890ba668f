package info.magnolia.module.exchangetransactional;

import info.magnolia.context.MgnlContext;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Utilities of transactional activation.
 */
public final class ExchangeTransactionalUtil {

    public static final String BACKUP_WORKSPACE = "mgnlSystem";

    private ExchangeTransactionalUtil() {
    }

    /**
     * Removes all backup copies of unfinished transactions from the backup workspace (everything
     * under its root but the repository's own jcr:/rep: nodes), which frees the content they lock.
     */
    public static void cleanMgnlSystem() throws RepositoryException {
        Session session = MgnlContext.getSystemContext().getJCRSession(BACKUP_WORKSPACE);
        session.refresh(false);
        for (NodeIterator it = session.getRootNode().getNodes(); it.hasNext();) {
            Node node = it.nextNode();
            if (!node.getName().startsWith("jcr:") && !node.getName().startsWith("rep:")) {
                node.remove();
            }
        }
        session.save();
    }
}
