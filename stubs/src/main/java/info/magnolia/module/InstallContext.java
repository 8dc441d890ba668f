/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module;

import info.magnolia.cms.core.HierarchyManager;
import info.magnolia.context.MgnlContext;
import info.magnolia.module.model.ModuleDefinition;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * What install and update tasks get from the host: system sessions, the module being installed,
 * and a log of messages (info, warn, error) that the installer prints.
 */
public class InstallContext {

    private final ModuleDefinition currentModuleDefinition;
    private final ModuleManager moduleManager;
    private final List<String> messages = new ArrayList<>();
    private final List<String> changes = new ArrayList<>();
    private boolean failed;

    public InstallContext(ModuleDefinition currentModuleDefinition, ModuleManager moduleManager) {
        this.currentModuleDefinition = currentModuleDefinition;
        this.moduleManager = moduleManager;
    }

    public Session getJCRSession(String workspaceName) throws RepositoryException {
        return MgnlContext.getSystemContext().getJCRSession(workspaceName);
    }

    public HierarchyManager getHierarchyManager(String workspaceName) {
        return MgnlContext.getSystemContext().getHierarchyManager(workspaceName);
    }

    public HierarchyManager getConfigHierarchyManager() {
        return getHierarchyManager("config");
    }

    public ModuleDefinition getCurrentModuleDefinition() {
        return currentModuleDefinition;
    }

    /**
     * True when the module is installed (its node exists) or is known to the host by its descriptor.
     */
    public boolean isModuleRegistered(String moduleName) {
        return moduleManager.getDefinition(moduleName) != null || moduleManager.isInstalled(moduleName);
    }

    public void info(String message) {
        messages.add("INFO  " + message);
    }

    public void warn(String message) {
        messages.add("WARN  " + message);
    }

    public void error(String message, Throwable cause) {
        failed = true;
        messages.add("ERROR " + message + (cause != null ? ": " + cause : ""));
    }

    public List<String> getMessages() {
        return messages;
    }

    /**
     * The items the install wrote, as "+ ws:/path" (added), "~ ws:/path" (changed), "- ws:/path" (removed).
     */
    public List<String> getChanges() {
        return changes;
    }

    public boolean isFailed() {
        return failed;
    }
}
