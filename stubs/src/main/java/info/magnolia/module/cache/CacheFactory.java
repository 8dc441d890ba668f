/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives the cache of a name (created on first use).
 */
public class CacheFactory {

    private final Map<String, Cache> caches = new ConcurrentHashMap<>();

    public Cache getCache(String name) {
        return caches.computeIfAbsent(name, Cache::new);
    }
}
