/*
 * Wraps every request in five steps: it sets the web context for the user named in the session
 * (superuser otherwise), turns a multipart body into a MultipartForm request attribute, passes the
 * request through the filters configured under /server/filters, hands it on to the servlet chain,
 * and releases the context in a finally around the chain. The configured list is rebuilt only when
 * a signature of node names and classes changes, so adding, removing, reordering or reclassing a
 * node takes effect on the next request. filters() is synchronized, so only one rebuild runs at a
 * time, and each request keeps the list it received.
 */
package example.server;

import info.magnolia.cms.beans.runtime.MultipartForm;
import info.magnolia.context.MgnlContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.eclipse.jetty.server.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets the web context of each request (with the posted multipart form, its files by part name) and runs it through the filters configured under /server/filters in
 * config, in node order (each created from its "class" and configured from its node); a changed configuration
 * is read again on the next request.
 */
public class FilterChainFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(FilterChainFilter.class);

    /**
     * Kept from init so that every rebuilt filter is initialized with the same config.
     */
    private FilterConfig filterConfig;
    /**
     * Names and classes of the filter nodes as of the last rebuild; null until then, so the first
     * request that finds the filter folder always builds the list.
     */
    private String signature;
    /**
     * Replaced rather than cleared on a rebuild, so a request still walking the old list keeps it.
     */
    private List<Filter> filters = new ArrayList<>();

    @Override
    public void init(FilterConfig filterConfig) {
        this.filterConfig = filterConfig;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        // getSession(false) never creates a session; without a session or without the attribute,
        // the context user is superuser.
        Object user = httpRequest.getSession(false) == null ? null : httpRequest.getSession(false).getAttribute(AdminUI.USER_ATTRIBUTE);
        Host.setWebContext(httpRequest, (HttpServletResponse) response, user == null ? "superuser" : user.toString());
        if (request.getContentType() != null && request.getContentType().startsWith("multipart/form-data")) {
            // Jetty parses the multipart parts only when this attribute is on the request; the
            // parts are stored under the JVM temp folder.
            request.setAttribute(Request.MULTIPART_CONFIG_ELEMENT, new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
            MultipartForm form = new MultipartForm();
            // Each part is read fully into memory and stored under its part name, e.g. the test's
            // part r0 is found by getDocument("r0").
            for (Part part : httpRequest.getParts()) {
                try (InputStream in = part.getInputStream()) {
                    form.addDocument(part.getName(), in.readAllBytes());
                }
            }
            request.setAttribute(MultipartForm.REQUEST_ATTRIBUTE_NAME, form);
        }
        try {
            List<Filter> current = filters();
            // The inner chain walks the list with its own counter: each filter that calls
            // chain.doFilter advances to the next filter, and after the last one the container's
            // chain (the servlets) runs; a filter that never calls it ends the request there.
            new FilterChain() {
                private int next;

                @Override
                public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
                    if (next < current.size()) {
                        current.get(next++).doFilter(request, response, this);
                    } else {
                        chain.doFilter(request, response);
                    }
                }
            }.doFilter(request, response);
        } finally {
            // Runs even when a filter or servlet throws, so the thread does not keep this
            // request's context.
            Host.releaseWebContext();
        }
    }

    private synchronized List<Filter> filters() throws ServletException {
        try {
            Session session = MgnlContext.getSystemContext().getJCRSession("config");
            // With no filter folder, the previous list (initially empty) is returned and the
            // signature is left untouched.
            if (!session.nodeExists("/server/filters")) {
                return filters;
            }
            // Signature example: nodes a (class x.A) and b (no class) give "a=x.A;b=;". Because
            // order is part of the string, reordering the nodes also triggers a rebuild.
            StringBuilder now = new StringBuilder();
            for (NodeIterator it = session.getNode("/server/filters").getNodes(); it.hasNext();) {
                Node node = it.nextNode();
                now.append(node.getName()).append('=').append(node.hasProperty("class") ? node.getProperty("class").getString() : "").append(';');
            }
            if (!now.toString().equals(signature)) {
                // The old filters are destroyed before the new ones are created.
                destroy();
                filters = new ArrayList<>();
                for (NodeIterator it = session.getNode("/server/filters").getNodes(); it.hasNext();) {
                    Node node = it.nextNode();
                    try {
                        // The node is mapped onto a Filter bean from its class; a node that cannot
                        // be created or initialized is logged and skipped, and the remaining nodes
                        // still load.
                        Filter filter = Host.toBean(node, Filter.class);
                        filter.init(filterConfig);
                        filters.add(filter);
                    } catch (RepositoryException | RuntimeException | LinkageError e) {
                        log.warn("Filter {} left out: {}", node.getPath(), e.toString());
                    }
                }
                // Set even when some filters were left out, so a failing node is not retried until
                // the configuration changes.
                signature = now.toString();
            }
            return filters;
        } catch (RepositoryException e) {
            throw new ServletException(e);
        }
    }

    @Override
    public void destroy() {
        filters.forEach(Filter::destroy);
    }
}
