package example.server;

import static org.junit.jupiter.api.Assertions.*;

import info.magnolia.cms.filters.AbstractMgnlFilter;
import info.magnolia.context.MgnlContext;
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
 * The server as `run serve` starts it: the TODO list page (J27) at the URL of its menu entry, and the
 * filter chain read from /server/filters.
 */
class ServeTest {

    static TestHost host;
    static Server server;

    @BeforeAll
    static void boot() throws Exception {
        host = TestHost.boot();
        host.install("todolist");
        server = Serve.start(0);
    }

    @AfterAll
    static void close() throws Exception {
        server.stop();
        host.close();
    }

    private static String get(String path, String header) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + server.getURI().getPort() + path).openConnection();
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
        filters.orderBefore("test", filters.getNodes().nextNode().getName());
        config.save();
        assertEquals("mark", get("/anything", "X-Filter"));
        filter.setProperty("class", OtherMarkFilter.class.getName());
        config.save();
        assertEquals("other", get("/anything", "X-Filter"));
    }

    public static class MarkFilter extends AbstractMgnlFilter {
        @Override
        public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException {
            response.setHeader("X-Filter", getClass() == MarkFilter.class ? "mark" : "other");
            response.getWriter().print("ok");
        }
    }

    public static class OtherMarkFilter extends MarkFilter {
    }
}
