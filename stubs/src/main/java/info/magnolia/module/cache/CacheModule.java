/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.cache;

import info.magnolia.cms.util.ObservationUtil;
import info.magnolia.context.MgnlContext;
import info.magnolia.jcr.node2bean.Node2BeanProcessor;
import info.magnolia.module.ModuleLifecycleContext;
import info.magnolia.module.cache.mbean.CacheMonitor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.inject.Inject;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.observation.EventListener;

/**
 * The host's cache module (bean of /modules/cache/config): starts one cache per configured content cache,
 * then tells its listeners; a change of its configuration restarts it with the new one.
 */
public class CacheModule extends AbstractCacheModule {

    public static final String DEFAULT_CACHE = "defaultPageCache";
    private static final String CONFIG = "/modules/cache/config";

    private Map<String, ContentCachingConfiguration> contentCaching = new LinkedHashMap<>();
    private final CacheFactory cacheFactory = new CacheFactory();
    private final Set<CacheModuleLifecycleListener> listeners = new CopyOnWriteArraySet<>();
    private EventListener configListener;

    @Inject
    public CacheModule(CacheMonitor cacheMonitor) {
        super(cacheMonitor);
    }

    public Map<String, ContentCachingConfiguration> getContentCaching() {
        return contentCaching;
    }

    public void setContentCaching(Map<String, ContentCachingConfiguration> contentCaching) {
        this.contentCaching = contentCaching;
    }

    /**
     * The configuration of that name, else the default page cache's.
     */
    @Override
    public ContentCachingConfiguration getContentCaching(String cacheName) {
        return contentCaching.containsKey(cacheName) ? contentCaching.get(cacheName) : contentCaching.get(DEFAULT_CACHE);
    }

    @Override
    public CacheFactory getCacheFactory() {
        return cacheFactory;
    }

    public void register(CacheModuleLifecycleListener listener) {
        listeners.add(listener);
    }

    @Override
    public void start(ModuleLifecycleContext moduleLifecycleContext) {
        for (String name : contentCaching.keySet()) {
            startCache(name);
        }
        listeners.forEach(CacheModuleLifecycleListener::onCacheModuleStart);
        if (configListener == null) {
            configListener = ObservationUtil.instanciateDeferredEventListener(events -> restart(), 1000, 5000);
            ObservationUtil.registerChangeListener("config", CONFIG, configListener);
        }
    }

    private synchronized void restart() {
        for (String name : contentCaching.keySet()) {
            stopCache(name);
        }
        try {
            Node config = MgnlContext.getSystemContext().getJCRSession("config").getNode(CONFIG);
            if (!config.hasNode("contentCaching")) {
                contentCaching = new LinkedHashMap<>();
            }
            // the new map is filled before the setter publishes it
            Node2BeanProcessor.populate(this, config);
        } catch (RepositoryException e) {
            throw new RuntimeException(e);
        }
        start(null);
    }

    @Override
    public void stop(ModuleLifecycleContext moduleLifecycleContext) {
        if (configListener != null) {
            ObservationUtil.unregisterChangeListener("config", configListener);
            configListener = null;
        }
        for (String name : contentCaching.keySet()) {
            stopCache(name);
        }
    }
}
