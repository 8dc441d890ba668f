/*
 * Renders website pages as a tree of path lines. doGet resolves the request path to an mgnl:page,
 * sets it as the main content and builds fresh copies of the configured injection listeners.
 * render then walks the page and its area and component descendants depth-first. Each node that
 * has a template definition keeps it pushed on the shared RenderingContext while that node and its
 * children render. definition maps the node's mgnl:template value to a config node and builds an
 * area or template definition bean from it.
 */
package example.server;

import info.magnolia.context.MgnlContext;
import info.magnolia.jcr.util.NodeUtil;
import info.magnolia.objectfactory.Components;
import info.magnolia.rendering.context.RenderingContext;
import info.magnolia.rendering.listeners.AbstractInjectionListener;
import info.magnolia.rendering.template.RenderableDefinition;
import info.magnolia.rendering.template.configured.ConfiguredAreaDefinition;
import info.magnolia.rendering.template.configured.ConfiguredTemplateDefinition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The host's renderer, a plain stand-in: GET /PATH.html renders the website page /PATH (404 where there is none).
 * The page, then each area and component below it in node order, is written as its path with its template
 * definition (the config node that its mgnl:template names, "module:path" is /modules/module/templates/path) on the
 * rendering context; before each, the listeners configured under /server/rendering/engine/listeners (a copy per
 * request) write what their before(...) returns. A node without a template definition gets no listener calls.
 */
public class RenderServlet extends HttpServlet {

    private static final String LISTENERS = "/server/rendering/engine/listeners";

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Joins the servlet path and the path info because this servlet is mapped to /, so the
        // path may be in either part; e.g. /rendered.html gives the handle /rendered.
        String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
        try {
            Session website = MgnlContext.getJCRSession("website");
            String handle = path.replaceFirst("\\.html$", "");
            // Only .html requests for an existing mgnl:page are rendered; anything else, including
            // the path of an area, gets 404.
            if (!path.endsWith(".html") || !website.nodeExists(handle) || !NodeUtil.isNodeType(website.getNode(handle), "mgnl:page")) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            Node page = website.getNode(handle);
            // Set before rendering so that listeners can read the page from the aggregation state.
            MgnlContext.getAggregationState().setMainContentNode(page);
            List<AbstractInjectionListener> listeners = new ArrayList<>();
            // Listeners and templates come from the system context's config session, whatever the
            // request user is.
            Session config = MgnlContext.getSystemContext().getJCRSession("config");
            if (config.nodeExists(LISTENERS)) {
                for (NodeIterator it = config.getNode(LISTENERS).getNodes(); it.hasNext();) {
                    // Each node becomes a listener bean, and copy() gives this request its own
                    // instance rather than one shared with other requests.
                    listeners.add(Host.toBean(it.nextNode(), AbstractInjectionListener.class).copy());
                }
            }
            response.setContentType("text/html;charset=UTF-8");
            // The whole page is built in memory and written once at the end, so an exception
            // during rendering writes no partial body.
            StringBuilder out = new StringBuilder("<html><body>\n");
            render(page, config, listeners, response, out);
            response.getWriter().print(out.append("</body></html>\n"));
        } catch (RepositoryException e) {
            throw new ServletException(e);
        }
    }

    private void render(Node node, Session config, List<AbstractInjectionListener> listeners, HttpServletResponse response, StringBuilder out) throws RepositoryException {
        RenderableDefinition definition = definition(node, config);
        // push and pop are paired through the finally, so the stack stays balanced even when a
        // child throws.
        RenderingContext rendering = Components.getComponent(RenderingContext.class);
        if (definition != null) {
            rendering.push(definition);
        }
        try {
            // Without a definition no listener is called, but the node's path line is still
            // written and its children are still rendered.
            for (AbstractInjectionListener listener : definition == null ? List.<AbstractInjectionListener>of() : listeners) {
                out.append(listener.before(node, definition, response));
            }
            out.append("<div>").append(node.getPath()).append("</div>\n");
            for (NodeIterator it = node.getNodes(); it.hasNext();) {
                Node child = it.nextNode();
                // Only area and component children are descended into; other child nodes, such as
                // subpages, are skipped.
                if (NodeUtil.isNodeType(child, "mgnl:area") || NodeUtil.isNodeType(child, "mgnl:component")) {
                    render(child, config, listeners, response, out);
                }
            }
        } finally {
            if (definition != null) {
                rendering.pop();
            }
        }
    }

    private static RenderableDefinition definition(Node node, Session config) throws RepositoryException {
        // E.g. test:main gives /modules/test/templates/main. Only the first colon is replaced, and
        // a missing property or a value without a colon yields null.
        String template = node.hasProperty("mgnl:template") ? node.getProperty("mgnl:template").getString() : "";
        String path = "/modules/" + template.replaceFirst(":", "/templates/");
        if (!template.contains(":") || !config.nodeExists(path)) {
            return null;
        }
        // Area nodes map to the area definition type; every other node uses the plain template
        // definition.
        Class<? extends ConfiguredTemplateDefinition> type = NodeUtil.isNodeType(node, "mgnl:area") ? ConfiguredAreaDefinition.class : ConfiguredTemplateDefinition.class;
        Node templateNode = config.getNode(path);
        ConfiguredTemplateDefinition definition = Host.toBean(templateNode, type);
        // A definition with no configured name takes the name of its config node.
        if (definition.getName() == null) {
            definition.setName(templateNode.getName());
        }
        return definition;
    }
}
