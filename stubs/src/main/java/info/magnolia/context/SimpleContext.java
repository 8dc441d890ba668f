/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.context;

import info.magnolia.cms.core.HierarchyManager;
import info.magnolia.cms.security.User;
import info.magnolia.objectfactory.Components;
import info.magnolia.repository.RepositoryManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Context with its own attributes and one JCR session per workspace (logged in as the host's user).
 * Used as the system context and as the base of the web context.
 */
public class SimpleContext implements SystemContext {

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();
    private User user;

    public SimpleContext(String userName) {
        setUser(userName);
    }

    public void setUser(final String userName) {
        this.user = () -> userName;
    }

    @Override
    public Session getJCRSession(String workspaceName) throws RepositoryException {
        Session session = sessions.get(workspaceName);
        if (session == null || !session.isLive()) {
            session = Components.getComponent(RepositoryManager.class).login(workspaceName);
            sessions.put(workspaceName, session);
        }
        return session;
    }

    @Override
    public HierarchyManager getHierarchyManager(String workspaceName) {
        try {
            return new HierarchyManager(getJCRSession(workspaceName));
        } catch (RepositoryException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public Object getAttribute(String name, int scope) {
        return attributes.get(name);
    }

    @Override
    public void setAttribute(String name, Object value, int scope) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    @Override
    public void removeAttribute(String name, int scope) {
        attributes.remove(name);
    }

    @Override
    public User getUser() {
        return user;
    }

    /**
     * Logs out all sessions of this context.
     */
    public void release() {
        for (Session s : new HashMap<>(sessions).values()) {
            if (s.isLive()) {
                s.logout();
            }
        }
        sessions.clear();
    }
}
