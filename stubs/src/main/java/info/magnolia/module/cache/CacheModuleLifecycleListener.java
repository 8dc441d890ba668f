/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.cache;

/**
 * Told each time the cache module has started its caches.
 */
public interface CacheModuleLifecycleListener {

    void onCacheModuleStart();
}
