/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.cache;

/**
 * One configured content cache (/modules/cache/config/contentCaching/NAME): its cache and flush policies.
 */
public class ContentCachingConfiguration {

    private CachePolicy cachePolicy;
    private FlushPolicy flushPolicy;

    public CachePolicy getCachePolicy() {
        return cachePolicy;
    }

    public void setCachePolicy(CachePolicy cachePolicy) {
        this.cachePolicy = cachePolicy;
    }

    public FlushPolicy getFlushPolicy() {
        return flushPolicy;
    }

    public void setFlushPolicy(FlushPolicy flushPolicy) {
        this.flushPolicy = flushPolicy;
    }
}
