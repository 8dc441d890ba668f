/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.cache;

import info.magnolia.module.ModuleLifecycle;
import info.magnolia.module.cache.mbean.CacheMonitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A module running caches: each started cache gets the flush policy of its configuration, and that
 * policy is stopped with it.
 */
public abstract class AbstractCacheModule implements ModuleLifecycle {

    private final CacheMonitor cacheMonitor;
    private final Map<String, Cache> caches = new ConcurrentHashMap<>();
    private final Map<String, FlushPolicy> startedFlushPolicies = new ConcurrentHashMap<>();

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
            startedFlushPolicies.put(cacheName, flushPolicy);
        }
        caches.put(cacheName, cache);
        cacheMonitor.addCache(cacheName);
    }

    protected void stopCache(String cacheName) {
        Cache cache = caches.remove(cacheName);
        FlushPolicy flushPolicy = startedFlushPolicies.remove(cacheName);
        if (cache != null && flushPolicy != null) {
            flushPolicy.stop(cache);
        }
        cacheMonitor.removeCache(cacheName);
    }
}
