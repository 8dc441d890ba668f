/*
 * Decides for each request whether a response is served from cache, stored, or passed around the
 * cache, and adds a license gate ahead of the inherited bypass rules. shouldCache derives the key
 * and returns store at once when AdvancedCacheModule reports no valid license. It returns bypass
 * when the inherited shouldBypass says so. Only otherwise does it hand the key to the subclass's
 * three-argument shouldCache, so subclasses supply just that final decision.
 */
package info.magnolia.module.advancedcache;

import info.magnolia.cms.core.AggregationState;
import info.magnolia.module.cache.Cache;
import info.magnolia.module.cache.CacheModule;
import info.magnolia.module.cache.CachePolicy;
import info.magnolia.module.cache.CachePolicyResult;
import info.magnolia.module.cache.FlushPolicy;
import info.magnolia.module.cache.cachepolicy.Default;
import info.magnolia.objectfactory.Components;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract implementation of cache policy, that does license validation.
 */
public abstract class AbstractAdvancedCachePolicy extends Default implements CachePolicy {

    private static final Logger log = LoggerFactory.getLogger(AbstractAdvancedCachePolicy.class);

    public AbstractAdvancedCachePolicy() {
        this(Components.getComponent(CacheModule.class));
    }

    @Inject
    public AbstractAdvancedCachePolicy(CacheModule cacheModule) {
        super(cacheModule);
    }

    /**
     * The key is computed before the license check so that every result returned, including the
     * unlicensed one, carries it.
     */
    public CachePolicyResult shouldCache(Cache cache, AggregationState aggregationState, FlushPolicy flushPolicy) {
        Object key = retrieveCacheKey(aggregationState);

        if (!AdvancedCacheModule.isLicenseValid()) {
            log.error("No valid license for AdvancedCacheModule found. Cache disabled.");
            // Without a license neither the bypass rules nor the subclass logic are consulted; the
            // result is store with no cached entry.
            return new CachePolicyResult(CachePolicyResult.store, key, null);
        }

        if (shouldBypass(aggregationState, key)) {
            return new CachePolicyResult(CachePolicyResult.bypass, key, null);
        }

        return shouldCache(cache, flushPolicy, key);
    }

    /**
     * @deprecated use shouldCache() instead;
     */
    @Deprecated
    protected CachePolicyResult syncedCacheCheck(final Cache cache, final FlushPolicy flushPolicy, final Object key) {
        return shouldCache(cache, flushPolicy, key);
    }

    /**
     * Subclasses can use this method to implement the cache policy logic.
     */
    protected abstract CachePolicyResult shouldCache(final Cache cache, final FlushPolicy flushPolicy, final Object key);
}
