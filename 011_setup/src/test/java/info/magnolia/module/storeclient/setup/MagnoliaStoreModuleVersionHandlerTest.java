/*
 * Boots a host, updates the store client module from 4.2 and checks that the update bootstrapped
 * its config node, its admin menu entry and its two list pages, and that the stored module version
 * became 4.3.
 */
package info.magnolia.module.storeclient.setup;

import static org.junit.jupiter.api.Assertions.*;

import info.magnolia.test.TestHost;

import javax.jcr.Session;

import org.junit.jupiter.api.Test;

/**
 * The update from 4.2 bootstraps the four configuration nodes.
 */
public class MagnoliaStoreModuleVersionHandlerTest {

    @Test
    public void updateFrom42BootstrapsFourNodes() throws Exception {
        // The try closes the host when the check ends.
        try (TestHost host = TestHost.boot()) {
            host.install("storeclient", "4.2");
            Session config = host.session("config");
            assertTrue(config.nodeExists("/modules/storeclient/config"));
            assertTrue(config.nodeExists("/modules/adminInterface/config/menu/store-client"));
            assertTrue(config.nodeExists("/modules/storeclient/pages/allModulesList"));
            assertTrue(config.nodeExists("/modules/storeclient/pages/installedModulesList"));
            assertEquals("4.3", config.getProperty("/modules/storeclient/version").getString());
        }
    }
}
