package example.server;

import info.magnolia.cms.core.SystemProperty;
import info.magnolia.context.MgnlContext;
import info.magnolia.context.SimpleContext;
import info.magnolia.context.WebContextImpl;
import info.magnolia.jcr.node2bean.Node2BeanProcessor;
import info.magnolia.module.ModuleManager;

import java.io.File;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * The server's calls into the host stand-in: boot, module install and start, node-to-bean, web context.
 */
final class Host {

    private static info.magnolia.init.Host host;

    private Host() {
    }

    /**
     * Boots on the home folder (system property magnolia.home, default ./home), installs every module on the
     * class path that is not installed yet and starts them all; the server's servlet context is a component, its
     * resources are the web app root's files.
     */
    static void bootInstallAndStart(ServletContextHandler context) throws Exception {
        host = info.magnolia.init.Host.boot(new File(System.getProperty("magnolia.home", "home")),
                Map.of(ServletContext.class, context.getServletContext()));
        context.setResourceBase(SystemProperty.getProperty("magnolia.app.rootdir"));
        ModuleManager modules = host.getModuleManager();
        for (String name : modules.getDefinitions().keySet()) {
            if (!modules.isInstalled(name)) {
                modules.install(name, null);
            }
        }
        modules.startAll();
        System.out.println("Started modules: " + modules.getStarted());
    }

    /**
     * Stops every module and closes the repository.
     */
    static void stopAndClose() {
        host.close();
        System.out.println("Stopped all modules");
    }

    /**
     * The nodes an XPath query finds in a workspace of the current context.
     */
    static NodeIterator query(String workspace, String xpath) throws RepositoryException {
        return MgnlContext.getJCRSession(workspace).getWorkspace().getQueryManager().createQuery(xpath, "xpath").execute().getNodes();
    }

    static <T> T toBean(Node node, Class<T> type) throws RepositoryException {
        return type.cast(Node2BeanProcessor.toBean(node, type));
    }

    static void setWebContext(HttpServletRequest request, HttpServletResponse response, String user) {
        MgnlContext.setInstance(new WebContextImpl(request, response, user));
    }

    static void releaseWebContext() {
        ((SimpleContext) MgnlContext.getInstance()).release();
        MgnlContext.setInstance(null);
    }
}
