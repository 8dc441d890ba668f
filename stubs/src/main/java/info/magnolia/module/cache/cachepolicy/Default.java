/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.cache.cachepolicy;

import info.magnolia.cms.core.AggregationState;
import info.magnolia.context.MgnlContext;
import info.magnolia.module.cache.Cache;
import info.magnolia.module.cache.CacheModule;
import info.magnolia.module.cache.CachePolicy;
import info.magnolia.module.cache.CachePolicyResult;
import info.magnolia.module.cache.FlushPolicy;
import info.magnolia.module.cache.cachekey.CacheKeyGenerator;
import info.magnolia.module.cache.cachekey.DefaultCacheKeyGenerator;
import info.magnolia.module.cache.filter.UncacheableEntry;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The default cache policy: GET requests outside the bypassed URI prefixes are served from the cache
 * when an entry exists (bypassed when it is uncacheable), else stored.
 */
public class Default implements CachePolicy {

    private final CacheKeyGenerator<?> cacheKeyGenerator = new DefaultCacheKeyGenerator();
    private List<String> bypasses = new ArrayList<>();

    public Default(CacheModule cacheModule) {
    }

    /**
     * URI prefixes never cached.
     */
    public void setBypasses(List<String> bypasses) {
        this.bypasses = bypasses;
    }

    @Override
    public CachePolicyResult shouldCache(Cache cache, AggregationState aggregationState, FlushPolicy flushPolicy) {
        Object key = retrieveCacheKey(aggregationState);
        if (shouldBypass(aggregationState, key)) {
            return new CachePolicyResult(CachePolicyResult.bypass, key, null);
        }
        Object entry = cache.get(key);
        if (entry == null) {
            return new CachePolicyResult(CachePolicyResult.store, key, null);
        }
        return new CachePolicyResult(entry instanceof UncacheableEntry ? CachePolicyResult.bypass : CachePolicyResult.useCache, key, entry);
    }

    public Object retrieveCacheKey(AggregationState aggregationState) {
        return cacheKeyGenerator.generateKey(aggregationState);
    }

    protected boolean shouldBypass(AggregationState aggregationState, Object key) {
        HttpServletRequest request = MgnlContext.getWebContext().getRequest();
        if (!"GET".equals(request.getMethod())) {
            return true;
        }
        String uri = request.getRequestURI().substring(request.getContextPath().length());
        return bypasses.stream().anyMatch(uri::startsWith);
    }
}
