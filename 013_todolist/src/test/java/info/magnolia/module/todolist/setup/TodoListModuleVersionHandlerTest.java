package info.magnolia.module.todolist.setup;

import static org.junit.jupiter.api.Assertions.*;

import info.magnolia.module.todolist.TodoSearchList;
import info.magnolia.test.TestHost;

import javax.jcr.Node;
import javax.jcr.Session;

import org.junit.jupiter.api.Test;

/**
 * Install writes the list page and the tools menu entry (the page itself is tried over HTTP in the
 * example's ServeTest).
 */
public class TodoListModuleVersionHandlerTest {

    @Test
    public void installWritesPageAndMenu() throws Exception {
        try (TestHost host = TestHost.boot()) {
            host.install("todolist");
            Session config = host.session("config");
            assertEquals(TodoSearchList.class.getName(), config.getProperty("/modules/todolist/pages/todoSearchList/class").getString());
            Node menu = config.getNode("/modules/adminInterface/config/menu/tools/todoList");
            assertEquals("TODOs", menu.getProperty("label").getString());
            assertTrue(menu.getProperty("onclick").getString().contains("/.magnolia/pages/todoSearchList.html"));
        }
    }
}
