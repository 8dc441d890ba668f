/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.delta;

import info.magnolia.module.InstallContext;

/**
 * Runs ifTrue when the named module is installed or registered, else ifFalse.
 */
public class IsModuleInstalledOrRegistered extends ConditionalDelegateTask {

    private final String moduleName;

    public IsModuleInstalledOrRegistered(String name, String moduleName, Task ifTrue, Task ifFalse) {
        super(name, "Checks whether module " + moduleName + " is installed", ifTrue, ifFalse);
        this.moduleName = moduleName;
    }

    @Override
    protected boolean condition(InstallContext ctx) {
        return ctx.isModuleRegistered(moduleName);
    }
}
