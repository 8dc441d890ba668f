/* Stand-in for the CMS host's API (not the host itself): only the members the modules call. */
package info.magnolia.tools;

import javax.jcr.Session;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.jackrabbit.core.RepositoryContext;
import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.persistence.PersistenceManager;

/**
 * Finds the persistence manager of a workspace of the Jackrabbit repository behind a session.
 */
public final class PersistenceManagerUtil {

    private PersistenceManagerUtil() {
    }

    /**
     * @param wksName a workspace name, or null for the repository's version storage
     */
    public static PersistenceManager getPM(Session session, String wksName) throws Exception {
        RepositoryContext context = getContext(session);
        if (wksName == null) {
            return context.getInternalVersionManager().getPersistenceManager();
        }
        return context.getWorkspaceInfo(wksName).getPersistenceManager();
    }

    /**
     * The repository keeps its context in a protected field.
     */
    public static RepositoryContext getContext(Session session) throws IllegalAccessException {
        RepositoryImpl repository = (RepositoryImpl) session.getRepository();
        return (RepositoryContext) FieldUtils.readField(repository, "context", true);
    }
}
