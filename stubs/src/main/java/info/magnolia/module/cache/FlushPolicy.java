/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.cache;

/**
 * Empties (parts of) a cache when content changes; started and stopped per cache.
 */
public interface FlushPolicy {

    void start(Cache cache);

    void stop(Cache cache);
}
