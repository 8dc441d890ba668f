/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module;

import info.magnolia.context.MgnlContext;
import info.magnolia.init.ClasspathResources;
import info.magnolia.jcr.node2bean.Node2BeanProcessor;
import info.magnolia.module.delta.DeltaBuilder;
import info.magnolia.module.delta.Task;
import info.magnolia.module.delta.TaskExecutionException;
import info.magnolia.module.model.ModuleDefinition;
import info.magnolia.module.model.Version;
import info.magnolia.objectfactory.Components;
import info.magnolia.repository.RepositoryManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.observation.Event;
import javax.jcr.observation.EventIterator;
import javax.jcr.observation.ObservationManager;

import org.apache.jackrabbit.core.observation.SynchronousEventListener;

/**
 * The host's module machinery: reads the descriptors on the class path, installs or updates a module
 * with its version handler (recording what it wrote), and starts and stops module beans.
 */
public class ModuleManager {

    private final Map<String, ModuleDefinition> definitions = new LinkedHashMap<>();
    private final Map<String, Object> instances = new LinkedHashMap<>();
    private final List<String> started = new ArrayList<>();

    /**
     * Reads each .xml descriptor below META-INF/magnolia as soon as it is built. In Magnolia,
     * ModuleManager is an interface, and its implementation loads the definitions through a
     * separate loadDefinitions call. That implementation also installs and starts modules through
     * its own calls, such as performInstallOrUpdate and startModules, and this class has none of
     * them.
     */
    public ModuleManager() {
        for (String resource : ClasspathResources.list("META-INF/magnolia")) {
            if (resource.endsWith(".xml")) {
                try (InputStream in = ModuleManager.class.getResourceAsStream(resource)) {
                    ModuleDefinition def = ModuleDefinition.read(in);
                    definitions.put(def.getName(), def);
                } catch (Exception e) {
                    throw new RuntimeException("Could not read module descriptor " + resource, e);
                }
            }
        }
    }

    public Map<String, ModuleDefinition> getDefinitions() {
        return definitions;
    }

    public ModuleDefinition getDefinition(String name) {
        return definitions.get(name);
    }

    public boolean isInstalled(String name) {
        return getInstalledVersion(name) != null || nodeExists("/modules/" + name);
    }

    /**
     * The version recorded at /modules/NAME/version, or null.
     */
    public String getInstalledVersion(String name) {
        try {
            Session s = config();
            String path = "/modules/" + name + "/version";
            return s.propertyExists(path) ? s.getProperty(path).getString() : null;
        } catch (RepositoryException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Installs the module (and its missing dependencies) or, with fromVersion, updates it from that
     * version. Without fromVersion an installed module is updated from its recorded version.
     */
    public InstallContext install(String name, String fromVersion) throws Exception {
        ModuleDefinition def = definitions.get(name);
        if (def == null) {
            throw new IllegalArgumentException("No module descriptor for " + name + "; known: " + definitions.keySet());
        }
        for (String dep : def.getDependencies()) {
            if (definitions.containsKey(dep) && !isInstalled(dep)) {
                install(dep, null);
            }
        }
        String from = fromVersion != null ? fromVersion : getInstalledVersion(name);
        InstallContext ctx = new InstallContext(def, this);
        if (from != null && Version.compare(from, def.getVersion()) >= 0 && fromVersion == null) {
            ctx.info("Module " + name + " is up to date (" + from + ")");
            return ctx;
        }
        DefaultModuleVersionHandler handler = def.getVersionHandler() == null ? new DefaultModuleVersionHandler()
                : (DefaultModuleVersionHandler) Components.getComponentProvider().newInstance(Class.forName(def.getVersionHandler()));
        List<DeltaBuilder> deltas = handler.getDeltas(ctx, from);
        for (DeltaBuilder d : deltas) {
            if (d.getRequiredFromVersion() != null && Version.compare(from, d.getRequiredFromVersion()) < 0) {
                ctx.error("Updating " + name + " to " + d.getVersion() + " needs at least version " + d.getRequiredFromVersion() + " installed; " + from + " is", null);
                return ctx;
            }
        }
        ctx.info((from == null ? "Installing " : "Updating from " + from + ": ") + def);
        List<Runnable> stopRecording = record(ctx);
        try {
            for (DeltaBuilder d : deltas) {
                for (Task task : d.getTasks()) {
                    if (!run(ctx, d, task)) {
                        return ctx;
                    }
                }
            }
            Session s = config();
            Node node = info.magnolia.jcr.util.NodeUtil.createPath(s.getRootNode(), "/modules/" + name, "mgnl:content");
            node.setProperty("version", def.getVersion());
            s.save();
        } finally {
            stopRecording.forEach(Runnable::run);
        }
        return ctx;
    }

    private boolean run(InstallContext ctx, DeltaBuilder delta, Task task) throws RepositoryException {
        try {
            task.execute(ctx);
            for (String ws : RepositoryManager.WORKSPACES) {
                MgnlContext.getSystemContext().getJCRSession(ws).save();
            }
            return true;
        } catch (TaskExecutionException | RuntimeException | RepositoryException e) {
            ctx.error("Task '" + task.getName() + "' of " + delta.getVersion() + " failed", e);
            for (String ws : RepositoryManager.WORKSPACES) {
                MgnlContext.getSystemContext().getJCRSession(ws).refresh(false);
            }
            return false;
        }
    }

    private List<Runnable> record(InstallContext ctx) throws RepositoryException {
        List<Runnable> undo = new ArrayList<>();
        for (String ws : RepositoryManager.WORKSPACES) {
            ObservationManager om = MgnlContext.getSystemContext().getJCRSession(ws).getWorkspace().getObservationManager();
            SynchronousEventListener listener = (EventIterator events) -> {
                while (events.hasNext()) {
                    Event e = events.nextEvent();
                    try {
                        String type = (e.getType() & (Event.NODE_ADDED | Event.PROPERTY_ADDED)) != 0 ? "+ "
                                : (e.getType() & (Event.NODE_REMOVED | Event.PROPERTY_REMOVED)) != 0 ? "- " : "~ ";
                        if (!e.getPath().contains("/jcr:") && !e.getPath().contains("/mgnl:")) {
                            ctx.getChanges().add(type + ws + ":" + e.getPath());
                        }
                    } catch (RepositoryException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            };
            om.addEventListener(listener, Event.NODE_ADDED | Event.NODE_REMOVED | Event.PROPERTY_ADDED | Event.PROPERTY_CHANGED | Event.PROPERTY_REMOVED,
                    "/", true, null, null, false);
            undo.add(() -> {
                try {
                    om.removeEventListener(listener);
                } catch (RepositoryException e) {
                    throw new RuntimeException(e);
                }
            });
        }
        return undo;
    }

    /**
     * The module's bean (created from its class and configured from /modules/NAME/config on first use).
     */
    public synchronized Object getModuleInstance(String name) {
        Object instance = instances.get(name);
        if (instance == null) {
            ModuleDefinition def = definitions.get(name);
            try {
                instance = Components.getComponentProvider().newInstance(Class.forName(def.getClassName()));
                instances.put(name, instance);
                if (nodeExists("/modules/" + name + "/config")) {
                    Node2BeanProcessor.populate(instance, config().getNode("/modules/" + name + "/config"));
                }
            } catch (ClassNotFoundException | RepositoryException e) {
                instances.remove(name);
                throw new RuntimeException("Could not create the bean of module " + name, e);
            }
        }
        return instance;
    }

    /**
     * Starts every installed module that has a class, dependencies first.
     */
    public void startAll() {
        for (String name : definitions.keySet()) {
            start(name);
        }
    }

    public synchronized void start(String name) {
        ModuleDefinition def = definitions.get(name);
        if (started.contains(name) || def == null || !isInstalled(name)) {
            return;
        }
        for (String dep : def.getDependencies()) {
            start(dep);
        }
        started.add(name);
        if (def.getClassName() != null) {
            Object bean = getModuleInstance(name);
            if (bean instanceof ModuleLifecycle) {
                ((ModuleLifecycle) bean).start(new ModuleLifecycleContext(def));
            }
        }
    }

    /**
     * Stops the started modules in reverse order.
     */
    public synchronized void stopAll() {
        for (int i = started.size() - 1; i >= 0; i--) {
            String name = started.get(i);
            Object bean = instances.get(name);
            if (bean instanceof ModuleLifecycle) {
                ((ModuleLifecycle) bean).stop(new ModuleLifecycleContext(definitions.get(name)));
            }
        }
        started.clear();
    }

    public List<String> getStarted() {
        return started;
    }

    private boolean nodeExists(String path) {
        try {
            return config().nodeExists(path);
        } catch (RepositoryException e) {
            throw new RuntimeException(e);
        }
    }

    private static Session config() throws RepositoryException {
        return MgnlContext.getSystemContext().getJCRSession("config");
    }
}
