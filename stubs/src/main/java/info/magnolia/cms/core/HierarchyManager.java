/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.cms.core;

import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Workspace;

/**
 * The older session wrapper over a JCR session of one workspace.
 */
public class HierarchyManager {

    private final Session session;

    public HierarchyManager(Session session) {
        this.session = session;
    }

    public String getName() {
        return session.getWorkspace().getName();
    }

    public Workspace getWorkspace() {
        return session.getWorkspace();
    }

    public Session getJCRSession() {
        return session;
    }

    public Content getRoot() throws RepositoryException {
        return new Content(session.getRootNode());
    }

    public Content getContent(String path) throws PathNotFoundException, RepositoryException {
        return new Content(session.getNode(path));
    }

    public Content getContentByUUID(String uuid) throws RepositoryException {
        return new Content(session.getNodeByIdentifier(uuid));
    }

    public void delete(String path) throws RepositoryException {
        session.removeItem(path);
    }

    public void save() throws RepositoryException {
        session.save();
    }

    public void refresh(boolean keepChanges) throws RepositoryException {
        session.refresh(keepChanges);
    }
}
