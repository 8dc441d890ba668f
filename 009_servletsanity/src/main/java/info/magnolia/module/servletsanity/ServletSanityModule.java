package info.magnolia.module.servletsanity;

import info.magnolia.module.ModuleLifecycle;
import info.magnolia.module.ModuleLifecycleContext;

/**
 * This class is instantiated and used by Magnolia at runtime. The content of the class is hence optional: you only need
 * to use it if you need to run some code during various phases of the module lifecycle.
 *
 * @see info.magnolia.module.ModuleLifecycle
 */
public class ServletSanityModule implements ModuleLifecycle {

    public ServletSanityModule() {
    }

    /**
     * Starting the module runs no code, so stop has nothing to release or undo.
     */
    public void start(ModuleLifecycleContext moduleLifecycleContext) {

    }

    public void stop(ModuleLifecycleContext moduleLifecycleContext) {

    }
}
