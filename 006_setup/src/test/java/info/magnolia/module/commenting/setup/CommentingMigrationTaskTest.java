/*
 * Runs CommentingMigrationTask three times on one host. With the comments component node missing,
 * the task reports it in the install messages. Once the node exists, the task creates
 * templateScript with the script path, and a different existing value is overwritten with the same
 * path.
 */
package info.magnolia.module.commenting.setup;

import static org.junit.jupiter.api.Assertions.*;

import info.magnolia.jcr.util.NodeUtil;
import info.magnolia.module.InstallContext;
import info.magnolia.test.TestHost;

import java.util.Collections;

import javax.jcr.Session;

import org.junit.jupiter.api.Test;

/**
 * The host runs the migration task; templateScript is set (created or overwritten), or the
 * missing node is reported.
 */
public class CommentingMigrationTaskTest {

    private static final String COMMENTS = "/modules/commenting/templates/components/comments";
    private static final String SCRIPT = "/info/magnolia/module/commenting/frontend/comments.ftl";

    @Test
    public void setsTemplateScriptOrReportsMissingNode() throws Exception {
        try (TestHost host = TestHost.boot()) {
            // Nothing exists under COMMENTS yet, so the only visible outcome is the message.
            InstallContext ctx = host.run(task());
            assertTrue(ctx.getMessages().toString().contains("Node '" + COMMENTS + "' does not exist"));

            Session config = host.session("config");
            // createPath builds every missing ancestor with the mgnl:contentNode type; the save
            // lets the next run see the node.
            NodeUtil.createPath(config.getRootNode(), COMMENTS, "mgnl:contentNode");
            config.save();
            host.run(task());
            assertEquals(SCRIPT, config.getProperty(COMMENTS + "/templateScript").getString());

            // A saved different value, which the next run must replace rather than keep.
            config.getNode(COMMENTS).setProperty("templateScript", "/old.ftl");
            config.save();
            host.run(task());
            assertEquals(SCRIPT, config.getProperty(COMMENTS + "/templateScript").getString());
        }
    }

    private static CommentingMigrationTask task() {
        return new CommentingMigrationTask("Commenting", "Migrates comments", "commenting", false, Collections.<String>emptyList());
    }
}
