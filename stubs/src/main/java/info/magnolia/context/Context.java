/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.context;

import info.magnolia.cms.core.HierarchyManager;
import info.magnolia.cms.i18n.Messages;
import info.magnolia.cms.security.User;

import javax.jcr.LoginException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * A context: JCR sessions per workspace, attributes by scope, the user.
 */
public interface Context {

    int LOCAL_SCOPE = 1;
    int SESSION_SCOPE = 2;
    int APPLICATION_SCOPE = 3;

    Session getJCRSession(String workspaceName) throws LoginException, RepositoryException;

    HierarchyManager getHierarchyManager(String workspaceName);

    Object getAttribute(String name);

    Object getAttribute(String name, int scope);

    void setAttribute(String name, Object value, int scope);

    void removeAttribute(String name, int scope);

    User getUser();

    /**
     * The messages of a bundle (basename); the stand-in looks all keys up in the modules' bundles.
     */
    default Messages getMessages(String basename) {
        return new Messages();
    }
}
