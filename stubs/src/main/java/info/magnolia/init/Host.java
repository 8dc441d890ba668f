/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.init;

import info.magnolia.cms.beans.config.ServerConfiguration;
import info.magnolia.cms.core.AggregationState;
import info.magnolia.context.Context;
import info.magnolia.context.MgnlContext;
import info.magnolia.context.SystemContext;
import info.magnolia.context.WebContext;
import info.magnolia.i18nsystem.SimpleTranslator;
import info.magnolia.module.ModuleManager;
import info.magnolia.module.delta.BootstrapUtil;
import info.magnolia.module.model.ModuleDefinition;
import info.magnolia.objectfactory.Components;
import info.magnolia.objectfactory.GuiceComponentProvider;
import info.magnolia.rendering.context.RenderingContext;
import info.magnolia.repository.RepositoryManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Boots the host on a home folder: properties, repository, components (module beans, contexts,
 * descriptors' mappings) and, on a new repository, the base configuration (/mgnl-bootstrap/host/).
 */
public final class Host implements AutoCloseable {

    private final RepositoryManager repositoryManager;
    private final ModuleManager moduleManager;

    private Host(RepositoryManager repositoryManager, ModuleManager moduleManager) {
        this.repositoryManager = repositoryManager;
        this.moduleManager = moduleManager;
    }

    public static Host boot(File home) throws Exception {
        return boot(home, new HashMap<>());
    }

    /**
     * Boots; extra instances are bound as components too (e.g. the servlet context of a server).
     */
    public static Host boot(File home, Map<Class<?>, Object> extraInstances) throws Exception {
        home.mkdirs();
        MagnoliaConfigurationProperties properties = new MagnoliaConfigurationProperties(home);
        RepositoryManager repositoryManager = new RepositoryManager(properties);
        ModuleManager moduleManager = new ModuleManager();
        Map<Class<?>, Object> instances = new HashMap<>(extraInstances);
        instances.put(MagnoliaConfigurationProperties.class, properties);
        instances.put(RepositoryManager.class, repositoryManager);
        instances.put(ModuleManager.class, moduleManager);
        instances.put(ServerConfiguration.class, new ServerConfiguration());
        instances.put(SimpleTranslator.class, new SimpleTranslator());
        Map<Class<?>, Supplier<?>> suppliers = new HashMap<>();
        suppliers.put(Context.class, MgnlContext::getInstance);
        suppliers.put(SystemContext.class, MgnlContext::getSystemContext);
        suppliers.put(WebContext.class, MgnlContext::getWebContext);
        suppliers.put(AggregationState.class, MgnlContext::getAggregationState);
        // one per thread: a request pushes and pops its definitions on its own
        suppliers.put(RenderingContext.class, ThreadLocal.withInitial(RenderingContext::new)::get);
        Map<Class<?>, Class<?>> mappings = new HashMap<>();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        for (ModuleDefinition def : moduleManager.getDefinitions().values()) {
            if (def.getClassName() != null) {
                suppliers.put(Class.forName(def.getClassName(), false, cl), () -> moduleManager.getModuleInstance(def.getName()));
            }
            for (Map.Entry<String, String> c : def.getComponents().entrySet()) {
                mappings.put(Class.forName(c.getKey(), false, cl), Class.forName(c.getValue(), false, cl));
            }
        }
        Components.setComponentProvider(new GuiceComponentProvider(instances, suppliers, mappings));
        MgnlContext.resetSystemContext();
        repositoryManager.init();
        if (!MgnlContext.getJCRSession("config").nodeExists("/server")) {
            for (String resource : BootstrapUtil.sortParentsFirst(ClasspathResources.list("mgnl-bootstrap/host"))) {
                BootstrapUtil.importResource(resource);
            }
        }
        return new Host(repositoryManager, moduleManager);
    }

    public ModuleManager getModuleManager() {
        return moduleManager;
    }

    public RepositoryManager getRepositoryManager() {
        return repositoryManager;
    }

    /**
     * Stops the started modules, logs out and shuts the repository down.
     */
    @Override
    public void close() {
        try {
            moduleManager.stopAll();
        } finally {
            MgnlContext.resetSystemContext();
            repositoryManager.shutdown();
            Components.setComponentProvider(null);
        }
    }
}
