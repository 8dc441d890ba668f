package example.server;

import com.vaadin.server.VaadinServlet;

import java.net.InetSocketAddress;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * `run serve`: boots the host on its home folder, installs the modules not installed yet, starts them and
 * serves on localhost (port: system property server.port, e.g. JAVA_OPTS=-Dserver.port=9090; default 8080) until
 * Ctrl-C, which stops every module.
 */
public final class Serve {

    private Serve() {
    }

    public static void main(String[] args) throws Exception {
        Server server = server(Integer.getInteger("server.port", 8080));
        Host.bootInstallAndStart((ServletContextHandler) server.getHandler());
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                server.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Host.stopAndClose();
        }));
        System.out.println("Serving http://localhost:" + server.getURI().getPort() + "/admin/ (Ctrl-C stops)");
        server.join();
    }

    /**
     * The server: filter chain on every request, the admin page, the admin list pages, website pages.
     */
    public static Server start(int port) throws Exception {
        Server server = server(port);
        server.start();
        return server;
    }

    /**
     * Not started yet: modules start before it (they may publish on its servlet context).
     */
    private static Server server(int port) {
        Server server = new Server(new InetSocketAddress("localhost", port));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        context.addFilter(FilterChainFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        ServletHolder vaadin = new ServletHolder(new VaadinServlet());
        vaadin.setInitParameter("UI", AdminUI.class.getName());
        vaadin.setInitParameter("productionMode", "true");
        context.addServlet(vaadin, "/admin/*");
        context.addServlet(vaadin, "/VAADIN/*");
        context.addServlet(PagesServlet.class, "/.magnolia/pages/*");
        context.addServlet(RenderServlet.class, "/");
        server.setHandler(context);
        return server;
    }
}
