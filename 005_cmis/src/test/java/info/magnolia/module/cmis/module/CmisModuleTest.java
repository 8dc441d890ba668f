/*
 * Boots a host on a temporary home with a Jetty servlet context on a free port. The cmis module is
 * installed and started against that context, and only then is the server started. The single test
 * compares the repositories reported by the registered MagnoliaServiceFactory with those a CMIS
 * client over the web services binding lists. It then checks that only the exposed workspaces can
 * be opened, and expects the client to fail after all modules are stopped. Host and server are
 * static and shared, set up once and torn down in reverse order.
 */
package info.magnolia.module.cmis.module;

import static org.junit.jupiter.api.Assertions.*;

import info.magnolia.init.Host;
import info.magnolia.module.cmis.MagnoliaServiceFactory;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.ServletContext;

import org.apache.chemistry.opencmis.client.api.Repository;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.data.RepositoryInfo;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Module start and stop with a served web app: the web services come up with the service factory and a CMIS
 * client over the web services binding sees the exposed workspaces only.
 */
class CmisModuleTest {
    @TempDir
    static File home;

    static Host host;
    static Server server;
    static ServletContext servletContext;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the OS pick a free port; client() reads the real one from server.getURI()
        // after start.
        server = new Server(new InetSocketAddress("localhost", 0));
        ServletContextHandler context = new ServletContextHandler();
        context.setResourceBase(home.getAbsolutePath());
        server.setHandler(context);
        servletContext = context.getServletContext();
        // The servlet context is handed to the host before install and start, so the module can
        // put its services factory attribute on it, which the test reads back.
        host = Host.boot(home, Map.of(ServletContext.class, servletContext));
        host.getModuleManager().install("cmis", null);
        host.getModuleManager().start("cmis");
        // The server starts last, after the module has set up its web services on the context.
        server.start();
    }

    @AfterAll
    static void stop() throws Exception {
        // The server stops first so no request reaches a closed host.
        server.stop();
        host.close();
    }

    private static Map<String, String> client(String repositoryId) {
        String services = "http://localhost:" + server.getURI().getPort() + "/services/";
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(SessionParameter.BINDING_TYPE, BindingType.WEBSERVICES.value());
        // The web services binding needs one WSDL URL per CMIS service; all nine are set under the
        // library's per-service parameter keys.
        for (String service : new String[] {"Repository", "Navigation", "Object", "Versioning", "Relationship", "Discovery", "MultiFiling", "Policy", "ACL"}) {
            parameters.put("org.apache.chemistry.opencmis.binding.webservices." + service + "Service", services + service + "Service?wsdl");
        }
        parameters.put(SessionParameter.USER, "admin");
        parameters.put(SessionParameter.PASSWORD, "admin");
        // Without a repository id the parameters serve getRepositories; with one they open a
        // session on that repository.
        if (repositoryId != null) {
            parameters.put(SessionParameter.REPOSITORY_ID, repositoryId);
        }
        return parameters;
    }

    @Test
    void clientSeesExposedWorkspacesUntilStop() {
        MagnoliaServiceFactory factory = (MagnoliaServiceFactory) servletContext.getAttribute("org.apache.chemistry.opencmis.servicesfactory");
        Map<String, String> named = new TreeMap<String, String>();
        for (RepositoryInfo info : factory.getJcrRepository().getRepositoryInfos(null)) {
            named.put(info.getId(), info.getName());
        }
        Map<String, String> listed = new TreeMap<String, String>();
        for (Repository repository : SessionFactoryImpl.newInstance().getRepositories(client(null))) {
            listed.put(repository.getId(), repository.getName());
        }
        // The client must list exactly the exposed workspace ids and the same id-to-name pairs the
        // factory reports; TreeMaps make the comparison independent of order.
        assertEquals(Set.of(MagnoliaServiceFactory.EXPOSED_WORKSPACES), listed.keySet());
        assertEquals(named, listed);
        // All repositories share one name, so only the id tells them apart.
        assertEquals(1, Set.copyOf(listed.values()).size(), "one name for all: " + listed);
        assertEquals("website", SessionFactoryImpl.newInstance().createSession(client("website")).getRepositoryInfo().getId());
        // config is a real workspace but not exposed, so opening it must fail as not found.
        assertThrows(CmisObjectNotFoundException.class, () -> SessionFactoryImpl.newInstance().createSession(client("config")));

        // After stopAll the services no longer answer, and listing repositories is expected to
        // fail with a CMIS runtime error.
        host.getModuleManager().stopAll();
        assertThrows(CmisRuntimeException.class, () -> SessionFactoryImpl.newInstance().getRepositories(client(null)));
    }
}
