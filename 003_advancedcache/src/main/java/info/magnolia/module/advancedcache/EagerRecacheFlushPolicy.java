/*
 * Re-fetches the most requested pages when content changes, instead of only dropping them from the
 * cache. For each batch of events, preHandleEvents runs the inherited handling and reads the hit
 * list that EagerRecacheCachePolicy fills. It copies the top entries into toRecacheList and, for
 * each one, requests its CachedEntry's original URL through a connection built by
 * prepareConnection. Entries without an original URL are evicted, and fetch failures are logged
 * per entry without stopping the loop. The hit list can be cleared afterwards, and the per-event
 * and post-handling hooks throw.
 */
package info.magnolia.module.advancedcache;

import info.magnolia.module.advancedcache.util.URLConnectionBuilder;
import info.magnolia.module.cache.Cache;
import info.magnolia.module.cache.CacheModule;
import info.magnolia.module.cache.cachekey.DefaultCacheKey;
import info.magnolia.module.cache.filter.CachedEntry;
import info.magnolia.module.site.SiteManager;
import info.magnolia.objectfactory.Components;
import info.magnolia.repository.RepositoryManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.jcr.observation.Event;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Non-lazy FlushPolicy capable of updating cache on flush instead of simple removing from cache. Uses the CacheStats hit list
 * to re-cache the top pages (100 by default).
 *
 */
public class EagerRecacheFlushPolicy extends NotifyFlushListeningPolicy {

    /**
     * Cache key under which the hit list lives; EagerRecacheCachePolicy uses the same string.
     */
    public static final String HITLIST = "mgnl:hitlist";

    private static final Logger log = LoggerFactory.getLogger(EagerRecacheFlushPolicy.class);

    /**
     * Resolves to a slash followed by the class's simple name, and getConfigPath returns it.
     */
    protected static final String CONFIG_PATH = "/" + EagerRecacheFlushPolicy.class.getSimpleName();

    private long timestamp;

    /**
     * How many of the top hit-list entries are re-fetched per flush.
     */
    private int eagerRecache = 100;

    /**
     * Milliseconds passed to URLConnection.setReadTimeout; 600000 is ten minutes.
     */
    private int readTimeout = 600000;

    /**
     * Milliseconds allowed for opening the connection, ten seconds by default.
     */
    private int connectTimeout = 10000;

    /**
     * Filled and emptied within one preHandleEvents run; EagerRecacheCachePolicy reads it through
     * getToRecacheList to decide whether to force a store.
     */
    private List<CacheEntryStats> toRecacheList = new ArrayList<CacheEntryStats>();

    /**
     * When true, the hit list is emptied after every re-cache run, so ranking restarts from zero.
     */
    private boolean resetAfterUpdate = false;

    /**
     * Do we want to keep JSESSIONID if available during pages recaching? If we have 404 custom handler and various links
     * to cached pages this might result in caching bunch of 404 pages.
     */
    private boolean passSessionIdWhenRecaching = true;

    @Inject
    public EagerRecacheFlushPolicy(CacheModule cacheModule, RepositoryManager repositoryManager, SiteManager siteManager) {
        super(cacheModule, repositoryManager, siteManager);
    }

    @Deprecated
    public EagerRecacheFlushPolicy(CacheModule cacheModule, RepositoryManager repositoryManager) {
        this(cacheModule, repositoryManager, Components.getComponent(SiteManager.class));
    }

    @Deprecated
    public EagerRecacheFlushPolicy() {
        this(Components.getComponent(CacheModule.class), Components.getComponent(RepositoryManager.class), Components.getComponent(SiteManager.class));
    }

    @Override
    protected String getConfigPath() {
        return CONFIG_PATH;
    }

    @Override
    protected boolean preHandleEvents(Cache cache, String workspace) {
        super.preHandleEvents(cache, workspace);

        // Created here too if no request has been counted yet, so the rest of the method always
        // has a list.
        CacheStats hitList = (CacheStats) cache.get(EagerRecacheFlushPolicy.HITLIST);
        if (hitList == null) {
            hitList = new CacheStats();
            cache.put(EagerRecacheFlushPolicy.HITLIST, hitList);
        }

        toRecacheList.clear();
        // Entries come most-hit first. The break fires once size exceeds eagerRecache, so with 100
        // the list holds 101 entries, and the second loop trims the run back to 100.
        for (CacheEntryStats entry : hitList.getSortedEntries()) {
            toRecacheList.add(entry);

            if (toRecacheList.size() > eagerRecache) {
                log.debug("got {} items in the list","" + toRecacheList.size());
                break;
            }
        }

        // The local reference is dropped; the reset step below reads the list from the cache
        // again.
        hitList = null;

        int count = 0;

        for (CacheEntryStats entry : toRecacheList) {
            final Object key = entry.getKey();
            count++;
            // count rises before the check, so with eagerRecache 100 the first 100 entries are
            // fetched.
            if (count > this.eagerRecache) {
                break;
            }

            Object obj = cache.get(key);

            // A ranked key with no cached entry has no recorded URL to fetch; after the put and
            // remove it reaches the instanceof check below and is skipped.
            if (obj == null) {
                log.warn("Unable to eagerly re-cache {}. Original url of the request is not available", key);
                cache.put(key, null);
                cache.remove(key);
            }

            // Anything that is not a CachedEntry, including null, is skipped without being
            // fetched.
            if (!(obj instanceof CachedEntry)) {
                log.debug("key {} is instance of {}", key, obj == null ? "null" : obj.getClass().getName());
                continue;
            }
            CachedEntry cp = (CachedEntry) obj;

            // An entry with no recorded URL can never be refreshed, so it is evicted rather than
            // left in place.
            if (StringUtils.isEmpty(cp.getOriginalURL())) {
                log.debug("non re-cachable entry found for {}. Evicting from cache.", key);
                cache.remove(key);
                continue;
            }

            // Each failure is caught and logged for its own key, so one broken page does not stop
            // the remaining fetches.
            try {
                URLConnection con = prepareConnection(key, cp);
                URLConnectionBuilder.readAndWriteStream(con, null);
                log.debug("read content: {}", key);
            } catch (FileNotFoundException e) {
                log.info("{}: Failed to eagerly re-cache {}. Content of {} was probably deleted.",
                        new Object[]{e.getClass().getName(), key, cp.getOriginalURL()});
            } catch (MalformedURLException e) {
                log.error("Failed to eagerly re-cache {}. Provided url [{}] is invalid: {}", new Object[]{
                        key, cp.getOriginalURL(), e.getMessage()
                });
            } catch (IOException e) {
                log.error("Failed to eagerly re-cache {}. Content of {} cannot be retrieved due to: {}", new Object[]{
                        key, cp.getOriginalURL(), e.getMessage()
                });
            }
        }
        // Emptied after the run, so the list holds entries only while fetches are in progress.
        toRecacheList.clear();
        // Reads the list from the cache again, clears it and puts it back, so the stored entry is
        // the cleared one.
        if (resetAfterUpdate) {
            hitList = (CacheStats) cache.get(EagerRecacheFlushPolicy.HITLIST);
            hitList.clear();
            cache.put(EagerRecacheFlushPolicy.HITLIST, hitList);
        }
        return false;
    }

    /**
     * Opens the connection used to re-cache the given entry; can be overridden in derived classes.
     */
    protected URLConnection prepareConnection(final Object key, final CachedEntry cp) throws IOException {
        // Builds on the URL recorded when the entry was first cached.
        URLConnectionBuilder url = new URLConnectionBuilder(cp.getOriginalURL());
        url.setPassSessionId(passSessionIdWhenRecaching);
        String locale = null;
        // Only a DefaultCacheKey carries request parameters and a locale; other key types get the
        // bare URL.
        if (key instanceof DefaultCacheKey) {
            DefaultCacheKey cacheKey = (DefaultCacheKey) key;
            url.setParams(cacheKey.getParams());
            locale = cacheKey.getLocale();
        }
        URLConnection con = url.openConnection();
        // A blank locale sends no Accept-Language header. Example: locale de yields
        // Accept-Language: de.
        if (!StringUtils.isBlank(locale)) {
            con.setRequestProperty("Accept-Language", locale);
        }

        con.setConnectTimeout(connectTimeout);
        con.setReadTimeout(readTimeout);

        // Turns off URLConnection caching, so the fetch is not answered from a locally cached
        // copy.
        con.setUseCaches(false);
        return con;
    }

    @Override
    protected void handleSingleEvent(Cache cache, String repository, Event event) {
        throw new UnsupportedOperationException("handleSingleEvent() is not supported by " + this.getClass().getName());
    }

    @Override
    protected void postHandleEvents(Cache cache, String repository) {
        throw new UnsupportedOperationException("postHandleEvents() is not supported by " + this.getClass().getName());
    }

    public int getEagerRecache() {
        return eagerRecache;
    }

    public void setEagerRecache(int eagerRecache) {
        this.eagerRecache = eagerRecache;
    }

    public List<CacheEntryStats> getToRecacheList() {
        return toRecacheList;
    }

    public void setToRecacheList(List<CacheEntryStats> toRecacheList) {
        this.toRecacheList = toRecacheList;
    }

    public boolean isResetAfterUpdate() {
        return resetAfterUpdate;
    }

    public void setResetAfterUpdate(boolean resetAfterUpdate) {
        this.resetAfterUpdate = resetAfterUpdate;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public boolean isPassSessionIdWhenRecaching() {
        return passSessionIdWhenRecaching;
    }

    public void setPassSessionIdWhenRecaching(boolean passSessionIdWhenRecaching) {
        this.passSessionIdWhenRecaching = passSessionIdWhenRecaching;
    }
}
