package example.server;

import static org.junit.jupiter.api.Assertions.*;

import info.magnolia.cms.filters.AbstractMgnlFilter;
import info.magnolia.context.MgnlContext;
import info.magnolia.jcr.util.NodeUtil;
import info.magnolia.module.advancedcache.rendering.DynamicFragmentDefinition;
import info.magnolia.rendering.listeners.AbstractInjectionListener;
import info.magnolia.rendering.template.RenderableDefinition;
import info.magnolia.test.TestHost;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The server as `run serve` starts it: the TODO list page at the URL of its menu entry, the
 * filter chain read from /server/filters with the posted form, and website pages rendered through the
 * configured rendering listeners.
 */
class ServeTest {

    /**
     * Shared by all tests and closed once after them, so nodes written by one test stay in the
     * repository for the others.
     */
    static TestHost host;
    static Server server;

    @BeforeAll
    static void boot() throws Exception {
        host = TestHost.boot();
        host.install("todolist");
        host.install("advanced-cache-dpc", "1.6");
        // Port 0 lets the system pick a free port; send reads the actual port from the server URI.
        // Modules are installed by the test host before the server starts.
        server = Serve.start(0);
    }

    @AfterAll
    static void close() throws Exception {
        // The server stops before the host closes, the same order as Serve's shutdown hook.
        server.stop();
        host.close();
    }

    private static String get(String path, String header) throws IOException {
        return send(path, header, null);
    }

    /** A GET, or a multipart POST of one file part "r0" when a body is given. */
    private static String send(String path, String header, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + server.getURI().getPort() + path).openConnection();
        if (body != null) {
            connection.setDoOutput(true);
            // Fixed boundary XX; the body is one part named r0 with a filename, which the filter
            // stores under r0.
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=XX");
            connection.getOutputStream().write(("--XX\r\nContent-Disposition: form-data; name=\"r0\"; filename=\"r0.xml\"\r\n\r\n"
                    + body + "\r\n--XX--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // Error responses have no input stream, so the error stream is used; when a header name is
        // given, that header's value is returned instead of the body.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return header != null ? connection.getHeaderField(header) : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void todoListPageListsPagesWithTodo() throws Exception {
        Session website = MgnlContext.getJCRSession("website");
        Node a = website.getRootNode().addNode("alpha", "mgnl:page");
        a.setProperty("todo", "fix the title");
        a.addNode("inner", "mgnl:page").setProperty("todo", "add a picture");
        website.getRootNode().addNode("beta", "mgnl:page");
        website.getRootNode().addNode("gamma", "mgnl:page").setProperty("todo", "");
        website.save();

        // The URL is taken from the quoted path in the menu entry's onclick script, so the test
        // follows whatever URL the module configures.
        String onclick = host.session("config").getProperty("/modules/adminInterface/config/menu/tools/todoList/onclick").getString();
        Matcher url = Pattern.compile("'(/[^']+)'").matcher(onclick);
        assertTrue(url.find());
        String html = get(url.group(1), null);
        assertTrue(html.contains(">TODO</th>"), html);
        assertTrue(html.contains("fix the title") && html.contains("add a picture") && html.contains("/alpha/inner"), html);
        assertFalse(html.contains("/beta") || html.contains("/gamma"), html);
    }

    @Test
    void switchedFilterClassServes() throws Exception {
        Session config = MgnlContext.getJCRSession("config");
        Node filters = config.getNode("/server/filters");
        Node filter = filters.addNode("test", "mgnl:content");
        filter.setProperty("class", MarkFilter.class.getName());
        // Ordered first so it runs before any other configured filter; it writes the response
        // without calling the chain.
        filters.orderBefore("test", filters.getNodes().nextNode().getName());
        config.save();
        // /anything need not exist, because MarkFilter ends the request before the renderer is
        // reached.
        assertEquals("mark", get("/anything", "X-Filter"));
        // Changing only the class changes the filter signature, so the next request rebuilds the
        // list with the new class.
        filter.setProperty("class", OtherMarkFilter.class.getName());
        config.save();
        assertEquals("other", get("/anything", "X-Filter"));
        // The posted part r0 reaches the filter through the context's posted form and is echoed
        // back.
        assertEquals("<posted/>", send("/anything", null, "<posted/>"));
        // Removed so that later requests reach the renderer again.
        filter.remove();
        config.save();
    }

    @Test
    void pageRendersThroughConfiguredListeners() throws Exception {
        Session config = MgnlContext.getJCRSession("config");
        Node templates = NodeUtil.createPath(config.getRootNode(), "/modules/test/templates", "mgnl:content");
        // The page template has no class; main's fragment definition is a dynamic fragment, which
        // MarkListener checks for.
        templates.addNode("page", "mgnl:contentNode");
        Node fragment = NodeUtil.createPath(templates, "main/fragmentDefinition", "mgnl:contentNode");
        fragment.setProperty("class", DynamicFragmentDefinition.class.getName());
        Node listener = NodeUtil.createPath(config.getRootNode(), "/server/rendering/engine/listeners/mark", "mgnl:contentNode");
        listener.setProperty("class", MarkListener.class.getName());
        listener.setProperty("textBefore", "<!--fragment ${contentPath}-->");
        config.save();
        Session website = MgnlContext.getJCRSession("website");
        Node page = website.getRootNode().addNode("rendered", "mgnl:page");
        page.setProperty("mgnl:template", "test:page");
        page.addNode("main", "mgnl:area").setProperty("mgnl:template", "test:main");
        page.addNode("other", "mgnl:area");
        website.save();

        String html = get("/rendered.html", null);
        // The page has a definition without a dynamic fragment, so it gets no marker; main gets
        // the marker before its line; other has no template, so no listener runs for it.
        assertTrue(html.contains("<div>/rendered</div>\n<!--fragment /rendered/main--><div>/rendered/main</div>\n<div>/rendered/other</div>"), html);
        assertFalse(html.contains("#include"), html); // the sample SSI listener stops at the refusing licence
        // Pulls the status number out of the error page body.
        assertEquals("404", get("/missing.html", null).replaceAll("(?s).*Error (\\d+).*", "$1"));
    }

    /** Marks what has a dynamic fragment definition. */
    public static class MarkListener extends AbstractInjectionListener {
        @Override
        protected boolean shouldInclude(Node content, RenderableDefinition definition) {
            // Returns true only for a definition whose fragment definition exists and is dynamic;
            // in the test only /rendered/main gets the marker.
            return definition.getFragmentDefinition() != null && definition.getFragmentDefinition().isDynamic();
        }
    }

    public static class MarkFilter extends AbstractMgnlFilter {
        @Override
        public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException {
            // OtherMarkFilter inherits this method, so the class check tells which configured
            // class served the request.
            response.setHeader("X-Filter", getClass() == MarkFilter.class ? "mark" : "other");
            // Without a multipart post the body is "ok"; with one, the content of part r0 is
            // echoed.
            response.getWriter().print(MgnlContext.getPostedForm() == null ? "ok" : new String(MgnlContext.getPostedForm().getDocument("r0"), StandardCharsets.UTF_8));
        }
    }

    public static class OtherMarkFilter extends MarkFilter {
    }
}
