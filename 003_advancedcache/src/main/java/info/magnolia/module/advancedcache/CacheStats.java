/*
 * Counts hits per cache key in a map keyed by the key object, so key equality decides which hits
 * add up. A new key gets an entry on its first addOrIncrement and is then incremented, and an
 * unknown key reads as zero. Every method synchronizes on the instance, and getSortedEntries sorts
 * a new list, leaving the map's order untouched.
 */
package info.magnolia.module.advancedcache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hit list of a cache, kept in the cache itself: hits per key.
 */
public class CacheStats implements Serializable {

    private final Map<Object, CacheEntryStats> entries = new LinkedHashMap<Object, CacheEntryStats>();

    public synchronized void addOrIncrement(Object key) {
        CacheEntryStats stats = entries.get(key);
        if (stats == null) {
            stats = new CacheEntryStats(key);
            entries.put(key, stats);
        }
        stats.incrementHitCount();
    }

    public synchronized int getEntryHitCount(Object key) {
        CacheEntryStats stats = entries.get(key);
        return stats == null ? 0 : stats.getHitCount();
    }

    /**
     * The entries, most hit first.
     */
    public synchronized List<CacheEntryStats> getSortedEntries() {
        List<CacheEntryStats> sorted = new ArrayList<CacheEntryStats>(entries.values());
        Collections.sort(sorted);
        return sorted;
    }

    public synchronized void clear() {
        entries.clear();
    }
}
