/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.observation;

import info.magnolia.cms.util.ObservationUtil;

import javax.jcr.RepositoryException;
import javax.jcr.observation.EventListener;

/**
 * Fluent registration of a listener on a workspace. A workspace may be named with the repository
 * prefix ("magnolia-website").
 */
public final class WorkspaceEventListenerRegistration {

    private WorkspaceEventListenerRegistration() {
    }

    public static Registrar observe(String workspace, String path, EventListener listener) {
        return new Registrar(workspace.startsWith("magnolia-") ? workspace.substring("magnolia-".length()) : workspace, path, listener);
    }

    /**
     * Collects the options and registers.
     */
    public static class Registrar {
        private final String workspace;
        private final String path;
        private final EventListener listener;

        Registrar(String workspace, String path, EventListener listener) {
            this.workspace = workspace;
            this.path = path;
            this.listener = listener;
        }

        public Handle register() throws RepositoryException {
            ObservationUtil.registerChangeListener(workspace, path, true, null, listener);
            return new Handle(workspace, listener);
        }
    }

    /**
     * A registered listener.
     */
    public static class Handle {
        private final String workspace;
        private final EventListener listener;

        Handle(String workspace, EventListener listener) {
            this.workspace = workspace;
            this.listener = listener;
        }

        public void unregister() throws RepositoryException {
            ObservationUtil.unregisterChangeListener(workspace, listener);
        }
    }
}
