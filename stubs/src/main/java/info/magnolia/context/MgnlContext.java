/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.context;

import info.magnolia.cms.beans.runtime.MultipartForm;
import info.magnolia.cms.core.HierarchyManager;
import info.magnolia.cms.core.AggregationState;
import info.magnolia.cms.security.User;

import javax.jcr.LoginException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Static access to the current context (per thread; the system context when none is set).
 */
public final class MgnlContext {

    private static final ThreadLocal<Context> current = new ThreadLocal<>();
    private static volatile SimpleContext systemContext;

    private MgnlContext() {
    }

    /**
     * An operation run by {@link #doInSystemContext(Op)}.
     */
    public interface Op<R, E extends Throwable> {
        R exec() throws E;
    }

    public static Context getInstance() {
        Context ctx = current.get();
        return ctx != null ? ctx : getSystemContext();
    }

    public static void setInstance(Context context) {
        if (context == null) {
            current.remove();
        } else {
            current.set(context);
        }
    }

    public static WebContext getWebContext() {
        Context ctx = current.get();
        if (!(ctx instanceof WebContext)) {
            throw new IllegalStateException("No web context set for this thread");
        }
        return (WebContext) ctx;
    }

    public static WebContext getWebContextOrNull() {
        Context ctx = current.get();
        return ctx instanceof WebContext ? (WebContext) ctx : null;
    }

    public static SystemContext getSystemContext() {
        if (systemContext == null) {
            synchronized (MgnlContext.class) {
                if (systemContext == null) {
                    systemContext = new SimpleContext("superuser");
                }
            }
        }
        return systemContext;
    }

    /**
     * Drops the system context (its sessions are logged out); the host calls this at shutdown.
     */
    public static synchronized void resetSystemContext() {
        if (systemContext != null) {
            systemContext.release();
            systemContext = null;
        }
        current.remove();
    }

    public static Session getJCRSession(String workspaceName) throws LoginException, RepositoryException {
        return getInstance().getJCRSession(workspaceName);
    }

    public static HierarchyManager getHierarchyManager(String workspaceName) {
        return getInstance().getHierarchyManager(workspaceName);
    }

    public static Object getAttribute(String name) {
        return getInstance().getAttribute(name);
    }

    public static void setAttribute(String name, Object value) {
        getInstance().setAttribute(name, value, Context.LOCAL_SCOPE);
    }

    public static User getUser() {
        return getInstance().getUser();
    }

    /**
     * The multipart form posted with the current request (its request attribute), or null.
     */
    public static MultipartForm getPostedForm() {
        return (MultipartForm) getAttribute(MultipartForm.REQUEST_ATTRIBUTE_NAME);
    }

    public static String getContextPath() {
        WebContext ctx = getWebContextOrNull();
        return ctx != null ? ctx.getContextPath() : "";
    }

    public static AggregationState getAggregationState() {
        return getWebContext().getAggregationState();
    }

    /**
     * Runs op with the system context as the current one, then restores the previous context.
     */
    public static <R, E extends Throwable> R doInSystemContext(Op<R, E> op) throws E {
        Context previous = current.get();
        setInstance(getSystemContext());
        try {
            return op.exec();
        } finally {
            setInstance(previous);
        }
    }
}
