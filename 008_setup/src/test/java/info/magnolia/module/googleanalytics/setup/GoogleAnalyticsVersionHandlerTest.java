/*
 * Drives the analytics module's install and updates on one booted host that all tests share, so
 * the method name order set by the annotation matters: the plain install runs first, then the 1.3
 * update with the templating kit, then the 1.3.1 version cleanup, then the refused update from
 * below 1.0. Each test reads the resources workspace through the one session opened at boot. A
 * test that adds state the later tests must not see removes it before it ends.
 */
package info.magnolia.module.googleanalytics.setup;

import static org.junit.jupiter.api.Assertions.*;

import info.magnolia.jcr.util.NodeUtil;
import info.magnolia.module.InstallContext;
import info.magnolia.module.googleanalytics.model.GoogleAnalyticsJSResourceModel;
import info.magnolia.test.TestHost;

import javax.jcr.Node;
import javax.jcr.Session;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Install and updates of the analytics module, with and without the templating kit (run in name order).
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
public class GoogleAnalyticsVersionHandlerTest {

    private static final String JS = "/google-analytics/js/";
    private static final String LOADER = "/templating-kit/js/scriptloader-plugin.js/";
    private static TestHost host;
    private static Session resources;

    @BeforeAll
    public static void boot() throws Exception {
        host = TestHost.boot();
        resources = host.session("resources");
    }

    @AfterAll
    public static void close() throws Exception {
        host.close();
    }

    @Test
    public void installWithoutTemplatingKitAddsScriptsOnly() throws Exception {
        host.install("google-analytics");
        assertTrue(resources.getProperty(JS + "jquery-gatracker.js/text").getString().contains("gaTracker"));
        assertEquals(GoogleAnalyticsJSResourceModel.class.getName(), resources.getProperty(JS + "init-gatracker.js/modelClass").getString());
        assertFalse(resources.nodeExists("/templating-kit/js/scriptloader-plugin.js"));
        assertTrue(host.session("config").nodeExists("/modules/google-analytics/config/sites/site"));
    }

    @Test
    public void update1_3WithTemplatingKitPointsScriptloadersAndRemovesOldFolder() throws Exception {
        Session config = host.session("config");
        // The module node in config stands for an installed templating kit; it is removed again at
        // the end so the later tests run without it.
        NodeUtil.createPath(config.getRootNode(), "/modules/standard-templating-kit", "mgnl:content");
        config.save();
        NodeUtil.createPath(resources.getRootNode(), "/templating-kit/js/ga", "mgnl:content");
        // A loader entry that already exists with an old reference must be repointed, as the first
        // assertion below checks.
        NodeUtil.createPath(resources.getRootNode(), LOADER + "jquery-gatracker", "mgnl:content").setProperty("reference", "/old.js");
        resources.save();

        // Updates from 1.2, so only the steps for later versions run.
        host.install("google-analytics", "1.2");

        assertEquals(JS + "jquery-gatracker.js", resources.getProperty(LOADER + "jquery-gatracker/reference").getString());
        assertEquals(JS + "init-gatracker.js", resources.getProperty(LOADER + "init-gatracker/reference").getString());
        assertEquals(JS + "init-gatracker.js", resources.getProperty("/templating-kit/js/mobile-scriptloader-plugin.js/init-gatracker/reference").getString());
        assertFalse(resources.nodeExists("/templating-kit/js/ga"));
        config.getNode("/modules/standard-templating-kit").remove();
        config.save();
    }

    @Test
    public void update1_3_1RemovesVersionOnlyWhenItIsUtf8() throws Exception {
        assertEquals(null, update131("UTF-8"));
        assertEquals("1.0", update131("1.0"));
    }

    @Test
    public void updateFromBefore1_0IsRefused() throws Exception {
        // Calls the module manager directly to get the install context, whose failed flag and
        // messages show the refusal.
        InstallContext ctx = host.getHost().getModuleManager().install("google-analytics", "0.9");
        assertTrue(ctx.isFailed() && ctx.getMessages().toString().contains("needs at least version 1.0"), ctx.getMessages().toString());
    }

    /**
     * Clears any script nodes left by earlier installs, writes an old-style init-gatracker node
     * with the given version, updates from 1.3 and returns the version found on init-gatracker.js,
     * or null when it has none; for example "UTF-8" gives null and "1.0" comes back as "1.0".
     */
    private String update131(String version) throws Exception {
        for (String name : new String[] {"init-gatracker", "init-gatracker.js", "jquery-gatracker.js"}) {
            if (resources.nodeExists(JS + name)) {
                resources.getNode(JS + name).remove();
            }
        }
        Node old = NodeUtil.createPath(resources.getRootNode(), JS + "init-gatracker", "mgnl:content");
        old.setProperty("version", version);
        resources.save();
        host.install("google-analytics", "1.3");
        Node init = resources.getNode(JS + "init-gatracker.js");
        return init.hasProperty("version") ? init.getProperty("version").getString() : null;
    }
}
