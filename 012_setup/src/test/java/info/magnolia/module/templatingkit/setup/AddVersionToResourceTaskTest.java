/*
 * Builds three resource nodes under a theme, runs the task for one link and version, and checks
 * which nodes it changed: the unconverted one with the link, not an already converted one or one
 * with another link.
 */
package info.magnolia.module.templatingkit.setup;

import static org.junit.jupiter.api.Assertions.*;

import info.magnolia.jcr.util.NodeUtil;
import info.magnolia.module.templatingkit.resources.VersioningResourceDefinition;
import info.magnolia.test.TestHost;

import javax.jcr.Node;
import javax.jcr.Session;

import org.junit.jupiter.api.Test;

/**
 * Nodes with the link get the versioning class and version; converted and other nodes are left.
 */
public class AddVersionToResourceTaskTest {

    @Test
    public void versionsMatchingNodesOnly() throws Exception {
        try (TestHost host = TestHost.boot()) {
            Session config = host.session("config");
            Node css = NodeUtil.createPath(config.getRootNode(), "/modules/site/theme/cssFiles", "mgnl:contentNode");
            css.addNode("main", "mgnl:contentNode").setProperty("link", "/css/main.css");
            Node done = css.addNode("done", "mgnl:contentNode");
            done.setProperty("link", "/css/main.css");
            // Already carries the versioning class, so its version 1 must stay as it is.
            done.setProperty("class", VersioningResourceDefinition.class.getName());
            done.setProperty("version", "1");
            css.addNode("print", "mgnl:contentNode").setProperty("link", "/css/print.css");
            config.save();

            // Arguments: the path searched under, the link to match and the version to write.
            host.run(new AddVersionToResourceTask("/modules/site/theme", "/css/main.css", "2"));

            assertEquals(VersioningResourceDefinition.class.getName(), css.getNode("main").getProperty("class").getString());
            assertEquals("2", css.getNode("main").getProperty("version").getString());
            assertEquals("1", done.getProperty("version").getString());
            // A node with a different link gets neither property.
            assertFalse(css.getNode("print").hasProperty("class"));
            assertFalse(css.getNode("print").hasProperty("version"));
        }
    }
}
