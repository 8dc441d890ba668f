/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.cache;

import info.magnolia.module.ModuleLifecycle;
import info.magnolia.module.cache.mbean.CacheMonitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A module running caches: each started cache gets the flush policy of its configuration.
 */
public abstract class AbstractCacheModule implements ModuleLifecycle {

    private final CacheMonitor cacheMonitor;
    private final Map<String, Cache> caches = new ConcurrentHashMap<>();

    protected AbstractCacheModule(CacheMonitor cacheMonitor) {
        this.cacheMonitor = cacheMonitor;
    }

    public abstract ContentCachingConfiguration getContentCaching(String cacheName);

    protected abstract CacheFactory getCacheFactory();

    /**
     * The started cache of that name, or null.
     */
    public Cache getCache(String cacheName) {
        return caches.get(cacheName);
    }

    protected void startCache(String cacheName) {
        Cache cache = getCacheFactory().getCache(cacheName);
        FlushPolicy flushPolicy = getContentCaching(cacheName).getFlushPolicy();
        if (flushPolicy != null) {
            flushPolicy.start(cache);
        }
        caches.put(cacheName, cache);
        cacheMonitor.addCache(cacheName);
    }

    protected void stopCache(String cacheName) {
        Cache cache = caches.remove(cacheName);
        ContentCachingConfiguration config = getContentCaching(cacheName);
        if (cache != null && config != null && config.getFlushPolicy() != null) {
            config.getFlushPolicy().stop(cache);
        }
        cacheMonitor.removeCache(cacheName);
    }
}
