/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module;

import info.magnolia.module.model.ModuleDefinition;

/**
 * What the host tells a module when starting or stopping it.
 */
public class ModuleLifecycleContext {

    private final ModuleDefinition currentModuleDefinition;

    public ModuleLifecycleContext(ModuleDefinition currentModuleDefinition) {
        this.currentModuleDefinition = currentModuleDefinition;
    }

    public ModuleDefinition getCurrentModuleDefinition() {
        return currentModuleDefinition;
    }
}
