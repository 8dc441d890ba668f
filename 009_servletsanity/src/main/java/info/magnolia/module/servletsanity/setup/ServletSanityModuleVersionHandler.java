package info.magnolia.module.servletsanity.setup;

import info.magnolia.module.DefaultModuleVersionHandler;

/**
 * Adds no tasks, so install and update follow DefaultModuleVersionHandler's behaviour unchanged.
 */
public class ServletSanityModuleVersionHandler extends DefaultModuleVersionHandler {
    public ServletSanityModuleVersionHandler() {
        /*
            This class can be used for more complex install/update scenarios (backup, migration of content).
        */
    }

}
