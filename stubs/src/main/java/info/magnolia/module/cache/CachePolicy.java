/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.cache;

import info.magnolia.cms.core.AggregationState;

/**
 * Decides per request whether to serve from the cache, store the response or bypass the cache.
 */
public interface CachePolicy {

    CachePolicyResult shouldCache(Cache cache, AggregationState aggregationState, FlushPolicy flushPolicy);
}
