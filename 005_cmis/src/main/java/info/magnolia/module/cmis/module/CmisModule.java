package info.magnolia.module.cmis.module;

import com.sun.xml.ws.transport.http.servlet.WSServletContextListener;

import info.magnolia.module.ModuleLifecycle;
import info.magnolia.module.ModuleLifecycleContext;
import info.magnolia.module.cmis.MagnoliaServiceFactory;

import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.apache.chemistry.opencmis.commons.server.CmisServiceFactory;

/**
 * Module lifecycle implementation, entry point for setting up the whole thing.
 */
public class CmisModule implements ModuleLifecycle{
    private ServletContext servletContext;

    // needed during webservice initialization and cleanup
    private WSServletContextListener wsServletContextListener;

    public CmisModule(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    public void start(ModuleLifecycleContext moduleLifecycleContext) {
        // instantiate and plug the CmisServicesFactory for the CMIS server
        CmisServiceFactory factory = createServiceFactory();
        // This key must match the one read back in stop(). It is set before JAX-WS starts, so the
        // factory is already in place when the endpoints come up.
        servletContext.setAttribute("org.apache.chemistry.opencmis.servicesfactory", factory);

        // initialise JAX-WS
        startWebServices();
    }

    public void stop(ModuleLifecycleContext moduleLifecycleContext) {
        // tear down JAX-WS
        stopWebServices();

        CmisServiceFactory factory = (CmisServiceFactory) servletContext
                .getAttribute("org.apache.chemistry.opencmis.servicesfactory");
        // Null if start() never ran or failed before the attribute was set.
        if (factory != null) {
            factory.destroy();
        }
    }

    /**
     * Creating and initialising a service factory.
     */
    private CmisServiceFactory createServiceFactory() {
        // The factory is initialised with an empty parameter map.
        HashMap<String, String> parameters = new HashMap<String, String>();
        MagnoliaServiceFactory factory = new MagnoliaServiceFactory();
        factory.init(parameters);
        return factory;
    }

    /**
     * Instantiating and initialising the web services.
     * Calls +WSServletContextListener.contextInitialized()+.
     */
    private void startWebServices(){
        WSServletContextListener wsServletContextListener = new WSServletContextListener();
        wsServletContextListener.contextInitialized(new ServletContextEvent(servletContext));
        // Assigned only after contextInitialized() returns, so a failure there leaves the field
        // null and stop() skips the teardown.
        this.wsServletContextListener = wsServletContextListener;
    }

    /**
     * Cleaning up the web services.
     * Calls +WSServletContextListener.contextDestroyed()+.
     */
    private void stopWebServices(){
        if(wsServletContextListener != null){
            wsServletContextListener.contextDestroyed(new ServletContextEvent(servletContext));
        }
    }
}
