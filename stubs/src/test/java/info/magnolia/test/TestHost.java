/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.test;

import info.magnolia.context.MgnlContext;
import info.magnolia.init.Host;
import info.magnolia.module.InstallContext;
import info.magnolia.module.delta.Task;
import info.magnolia.objectfactory.Components;
import info.magnolia.repository.RepositoryManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import javax.jcr.Session;

import org.apache.commons.io.FileUtils;

/**
 * Test helper: boots a fresh host (repository, contexts, components, base configuration) on a
 * temporary home folder; installs and starts modules found on the test class path by name; closes
 * cleanly and deletes the folder. One per test class is enough (a boot takes seconds).
 *
 * <pre>
 * try (TestHost host = TestHost.boot()) {
 *     InstallContext ctx = host.install("todolist");
 *     Session config = host.session("config");
 * }
 * </pre>
 */
public final class TestHost implements AutoCloseable {

    private final File home;
    private final Host host;

    private TestHost(File home, Host host) {
        this.home = home;
        this.host = host;
    }

    public static TestHost boot() throws Exception {
        return boot(new Properties());
    }

    /**
     * Boots with the given host properties (written to HOME/magnolia.properties), e.g.
     * magnolia.bootstrap.samples=false.
     */
    public static TestHost boot(Properties properties) throws Exception {
        File home = Files.createTempDirectory("host-test").toFile();
        try (OutputStream out = new FileOutputStream(new File(home, "magnolia.properties"))) {
            properties.store(out, null);
        }
        return new TestHost(home, Host.boot(home));
    }

    public File getHome() {
        return home;
    }

    public Host getHost() {
        return host;
    }

    /**
     * Fresh install of the module (or update when already installed); fails on an install error.
     */
    public InstallContext install(String module) throws Exception {
        return install(module, null);
    }

    /**
     * Update of the module from the given version (the deltas after it run).
     */
    public InstallContext install(String module, String fromVersion) throws Exception {
        InstallContext ctx = host.getModuleManager().install(module, fromVersion);
        if (ctx.isFailed()) {
            throw new AssertionError("Install of " + module + " failed: " + ctx.getMessages());
        }
        return ctx;
    }

    /**
     * Starts an installed module (its bean is configured from /modules/NAME/config) and gives its bean.
     */
    public Object start(String module) {
        host.getModuleManager().start(module);
        return host.getModuleManager().getModuleInstance(module);
    }

    /**
     * Runs one task as the host runs install tasks (system sessions, an install context), then saves.
     */
    public InstallContext run(Task task) throws Exception {
        InstallContext ctx = new InstallContext(null, host.getModuleManager());
        task.execute(ctx);
        for (String ws : RepositoryManager.WORKSPACES) {
            session(ws).save();
        }
        return ctx;
    }

    public <T> T component(Class<T> type) {
        return Components.getComponent(type);
    }

    /**
     * A session of the system context.
     */
    public Session session(String workspace) throws Exception {
        return MgnlContext.getSystemContext().getJCRSession(workspace);
    }

    @Override
    public void close() throws Exception {
        try {
            host.close();
        } finally {
            FileUtils.deleteQuietly(home);
        }
    }
}
