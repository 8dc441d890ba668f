/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.cache.cachekey;

import info.magnolia.cms.core.AggregationState;

/**
 * Computes the cache key of the current request.
 *
 * @param <K> key type
 */
public interface CacheKeyGenerator<K> {

    K generateKey(AggregationState aggregationState);
}
