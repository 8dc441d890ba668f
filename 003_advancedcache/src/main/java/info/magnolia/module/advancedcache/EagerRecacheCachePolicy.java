/*
 * Decides for each request whether to serve from cache, store a fresh response or bypass, while
 * counting every request in a hit list kept inside the cache itself under mgnl:hitlist.
 * EagerRecacheFlushPolicy reads that hit list to pick the pages it fetches again after a flush.
 * When such a flush policy is in use, either directly or inside a DelegateFlushPolicy, its
 * to-recache list and last update timestamp can force a store even though an entry is cached.
 */
package info.magnolia.module.advancedcache;

import info.magnolia.module.cache.Cache;
import info.magnolia.module.cache.CacheModule;
import info.magnolia.module.cache.CachePolicy;
import info.magnolia.module.cache.CachePolicyResult;
import info.magnolia.module.cache.DelegateFlushPolicy;
import info.magnolia.module.cache.FlushPolicy;
import info.magnolia.module.cache.filter.CachedEntry;
import info.magnolia.module.cache.filter.UncacheableEntry;
import info.magnolia.objectfactory.Components;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CachePolicy working as Default CachePolicy and storing HitList.
 *
 */
public class EagerRecacheCachePolicy extends AbstractAdvancedCachePolicy implements CachePolicy {

    private static final Logger log = LoggerFactory.getLogger(EagerRecacheCachePolicy.class);

    public EagerRecacheCachePolicy() {
        this(Components.getComponent(CacheModule.class));
    }

    @Inject
    public EagerRecacheCachePolicy(CacheModule cacheModule) {
        super(cacheModule);
    }

    @Override
    protected CachePolicyResult shouldCache(Cache cache, FlushPolicy flushPolicy, Object key) {
        // This literal must stay equal to EagerRecacheFlushPolicy.HITLIST, since both classes
        // share this one entry; it is created on the first request that finds it missing.
        CacheStats hitList = (CacheStats) cache.get("mgnl:hitlist");
        if (hitList == null) {
            hitList = new CacheStats();
            cache.put("mgnl:hitlist", hitList);
        }

        hitList.addOrIncrement(key);

        log.debug("key:{}, hits: {}", key, "" + hitList.getEntryHitCount(key));

        boolean needsRecaching = false;
        final EagerRecacheFlushPolicy recacheFlushPolicy = getEagerRecacheFlushPolicyOrNull(flushPolicy);
        if (recacheFlushPolicy != null) {
            // The list is owned by the flush policy and holds entries only while one of its
            // re-cache runs is in progress.
            needsRecaching = recacheFlushPolicy.getToRecacheList().contains(key);
        }

        if (needsRecaching) {
            log.debug("Forcing re-caching for key {}", key);
        }

        // When nothing is cached, a null is put and the key removed again, leaving the key absent
        // before store is returned below.
        Object cachedEntry = cache.get(key);
        if (cachedEntry == null) {
            cache.put(key, null);
            cache.remove(key);
        }

        // Cached entries are reused unless a re-cache is forced or they predate the flush policy's
        // last update. Example: an entry modified at 1000 with a timestamp of 2000 gives store.
        if (!needsRecaching && cachedEntry != null) {
            if (recacheFlushPolicy != null && cachedEntry instanceof CachedEntry) {
                long tstamp = recacheFlushPolicy.getLastUpdateTimestamp();
                CachedEntry elem = (CachedEntry) cachedEntry;
                if (elem.getLastModificationTime() < tstamp) {
                    log.debug("obsoleted item, force recache: {}",key);
                    return new CachePolicyResult(CachePolicyResult.store, key, null);
                }
            }

            // Entries marked uncacheable are passed through without being stored.
            if (cachedEntry instanceof UncacheableEntry) {
                log.debug("bypass: {}",key);
                return new CachePolicyResult(CachePolicyResult.bypass, key, null);
            }
            log.debug("useCache: {}",key);
            return new CachePolicyResult(CachePolicyResult.useCache, key, cachedEntry);
        }
        log.debug("store: {}",key);
        return new CachePolicyResult(CachePolicyResult.store, key, null);

    }

    /**
     * Searches only the flush policy itself and the direct children of a DelegateFlushPolicy; the
     * first match wins.
     */
    private EagerRecacheFlushPolicy getEagerRecacheFlushPolicyOrNull(FlushPolicy flushPolicy) {
        if (flushPolicy instanceof EagerRecacheFlushPolicy) {
            return (EagerRecacheFlushPolicy) flushPolicy;
        } else if (flushPolicy instanceof DelegateFlushPolicy) {
            final List<FlushPolicy> policies = ((DelegateFlushPolicy) flushPolicy).getPolicies();
            for (FlushPolicy policy : policies) {
                if (policy instanceof EagerRecacheFlushPolicy) {
                    return (EagerRecacheFlushPolicy) policy;
                }
            }
        }
        return null;
    }
}
