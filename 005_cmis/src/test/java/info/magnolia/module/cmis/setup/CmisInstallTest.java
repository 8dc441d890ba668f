/*
 * Installs the cmis module once on a shared test host and checks its install tasks. The
 * sun-jaxws.xml overlay must be copied byte for byte under WEB-INF, and the allow-all IP rule must
 * get the listed HTTP methods. Running the extra install tasks again must add nothing, write
 * nothing and report nothing. SetAllowedHttpMethodsTask appends only the methods not already
 * present, matching case exactly. A locally changed file is kept with a warning, while a deleted
 * one is written again.
 */
package info.magnolia.module.cmis.setup;

import static org.junit.jupiter.api.Assertions.*;

import info.magnolia.module.InstallContext;
import info.magnolia.module.delta.Task;
import info.magnolia.test.TestHost;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import javax.jcr.Session;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Install of the module: overlay files extracted under the web app root, HTTP methods enabled.
 */
class CmisInstallTest {
    /**
     * Property holding the comma-separated methods of the allow-all rule.
     */
    private static final String METHODS = "/server/IPConfig/allow-all/methods";

    static TestHost host;
    static InstallContext ctx;
    static File jaxws;

    @BeforeAll
    static void install() throws Exception {
        host = TestHost.boot();
        ctx = host.install("cmis");
        jaxws = new File(host.getHome(), "WEB-INF/sun-jaxws.xml");
    }

    @AfterAll
    static void close() throws Exception {
        host.close();
    }

    /**
     * Runs the version handler's extra install tasks with the same install context, so their
     * messages accumulate in ctx across calls.
     */
    private static void runInstallTasksAgain() throws Exception {
        for (Task task : new CmisVersionHandler().getExtraInstallTasks(ctx)) {
            task.execute(ctx);
        }
    }

    @Test
    void installExtractsFilesAndAddsMethodsOnce() throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/info/magnolia/module/cmis/overlay-files/WEB-INF/sun-jaxws.xml")) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(jaxws.toPath()));
        }
        Session config = host.session("config");
        assertEquals("GET,POST,HEAD,PUT,DELETE", config.getProperty(METHODS).getString());

        // Message count before the rerun; an unchanged count shows the second run reported
        // nothing.
        int messages = ctx.getMessages().size();
        runInstallTasksAgain();
        assertEquals("GET,POST,HEAD,PUT,DELETE", config.getProperty(METHODS).getString());
        assertFalse(config.hasPendingChanges(), "nothing written when no method is added");
        assertEquals(messages, ctx.getMessages().size(), ctx.getMessages().toString());
    }

    @Test
    void methodsMatchExactlyAndKeepTheirOrder() throws Exception {
        Session config = host.session("config");
        // Unsaved edit: the task finds PUT and get, adds only GET because matching is
        // case-sensitive, and appends it after the existing entries.
        config.getProperty(METHODS).setValue("PUT,get");
        new SetAllowedHttpMethodsTask("m", "GET,PUT").execute(ctx);
        assertEquals("PUT,get,GET", config.getProperty(METHODS).getString());
        // Discards the unsaved change so the other tests see the installed value again.
        config.refresh(false);
    }

    @Test
    void locallyChangedFileIsKeptAndMissingOneWrittenAgain() throws Exception {
        // The file now differs from the bundled resource, so a rerun must keep it and only warn.
        Files.writeString(jaxws.toPath(), "changed");
        runInstallTasksAgain();
        assertEquals("changed", Files.readString(jaxws.toPath()));
        assertTrue(ctx.getMessages().toString().contains("WARN  Can't extract /info/magnolia/module/cmis/overlay-files/WEB-INF/sun-jaxws.xml"),
                ctx.getMessages().toString());

        // A missing file counts as absent rather than changed, so the rerun extracts it again; its
        // content names the repository service endpoint.
        Files.delete(jaxws.toPath());
        runInstallTasksAgain();
        assertTrue(Files.readString(jaxws.toPath()).contains("/services/RepositoryService"));
    }
}
