/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.cache;

/**
 * A cache policy's decision for a key, with the cached entry when it is used.
 */
public class CachePolicyResult {

    /**
     * What the cache filter does.
     */
    public enum CachePolicyBehaviour { useCache, store, bypass }

    public static final CachePolicyBehaviour useCache = CachePolicyBehaviour.useCache;
    public static final CachePolicyBehaviour store = CachePolicyBehaviour.store;
    public static final CachePolicyBehaviour bypass = CachePolicyBehaviour.bypass;

    private final CachePolicyBehaviour behaviour;
    private final Object cacheKey;
    private final Object cachedEntry;

    public CachePolicyResult(CachePolicyBehaviour behaviour, Object cacheKey, Object cachedEntry) {
        this.behaviour = behaviour;
        this.cacheKey = cacheKey;
        this.cachedEntry = cachedEntry;
    }

    public CachePolicyBehaviour getBehaviour() {
        return behaviour;
    }

    public Object getCacheKey() {
        return cacheKey;
    }

    public Object getCachedEntry() {
        return cachedEntry;
    }
}
