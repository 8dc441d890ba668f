/*
 * Serves admin list pages by name. The path after the servlet, minus a trailing .html, selects a
 * pages/<name> node in any module in config; that node's class is created with the name, request
 * and response, cast to WebsiteSearchList, and its rendered list is wrapped in a minimal HTML
 * body. An empty or unknown name gives 404.
 */
package example.server;

import info.magnolia.module.admininterface.lists.WebsiteSearchList;
import info.magnolia.objectfactory.Components;

import java.io.IOException;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The admin pages configured in config as /modules/&lt;module&gt;/pages/&lt;name&gt; ("class"), served at
 * /.magnolia/pages/&lt;name&gt;.html: the page class is created with its name, request and response and renders its list.
 */
public class PagesServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String name = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1).replaceFirst("\\.html$", "");
        try {
            // Only word characters and hyphens of the name reach the XPath, while the page class
            // still receives the name as given.
            NodeIterator pages = Host.query("config", "/jcr:root/modules/*/pages/" + name.replaceAll("[^\\w-]", ""));
            if (name.isEmpty() || !pages.hasNext()) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            // When several modules define the same name, the first node the query returns is used.
            Class<?> type = Class.forName(pages.nextNode().getProperty("class").getString());
            WebsiteSearchList page = (WebsiteSearchList) Components.newInstance(type, name, request, response);
            response.setContentType("text/html;charset=UTF-8");
            response.getWriter().print("<html><body>\n" + page.renderHtml() + "</body></html>\n");
        } catch (RepositoryException | ClassNotFoundException e) {
            throw new ServletException(e);
        }
    }
}
