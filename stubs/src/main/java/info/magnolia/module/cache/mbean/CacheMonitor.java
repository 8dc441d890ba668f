/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.cache.mbean;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Names of the running caches.
 */
public class CacheMonitor {

    private final Set<String> caches = ConcurrentHashMap.newKeySet();

    public void addCache(String name) {
        caches.add(name);
    }

    public void removeCache(String name) {
        caches.remove(name);
    }

    public Set<String> getCacheNames() {
        return caches;
    }
}
