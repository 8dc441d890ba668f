/*
 * Boots a host, installs and starts the servlet sanity module, checks it is registered in config
 * and listed as started, then closes the host.
 */
package info.magnolia.module.servletsanity;

import static org.junit.jupiter.api.Assertions.*;

import info.magnolia.test.TestHost;

import org.junit.jupiter.api.Test;

/**
 * The module is installed (registered in config) and started and stopped by the host.
 */
class ServletSanityModuleTest {

    @Test
    void installedStartedAndStopped() throws Exception {
        TestHost host = TestHost.boot();
        try {
            host.install("servlet-sanity");
            assertTrue(host.session("config").nodeExists("/modules/servlet-sanity"));
            assertTrue(host.start("servlet-sanity") instanceof ServletSanityModule);
            assertTrue(host.getHost().getModuleManager().getStarted().contains("servlet-sanity"));
        } finally {
            host.close();
        }
        // Runs after the finally block, so it checks that closing the host stopped every started
        // module.
        assertTrue(host.getHost().getModuleManager().getStarted().isEmpty());
    }
}
