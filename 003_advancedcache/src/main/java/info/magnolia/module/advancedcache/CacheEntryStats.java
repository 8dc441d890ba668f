/*
 * Tracks how often one cache key was requested, so keys can be ranked in a hit list. Hits are
 * counted through incrementHitCount, and instances sort with the most hits first, which puts the
 * busiest keys at the front of a sorted collection.
 */
package info.magnolia.module.advancedcache;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class CacheEntryStats implements Comparable, Serializable {

    private static final long serialVersionUID = 4976134413435152491L;

    private int hits;

    private Object key;

    /**
     * A null key is rejected up front, so compareTo can call methods on key without null checks.
     */
    public CacheEntryStats(Object key) {
        if (key == null) {
            throw new NullPointerException("Null key not allowed.");
        }
        this.key = key;
    }

    public void incrementHitCount() {
        this.hits++;
    }

    public int getHitCount() {
        return hits;
    }

    public Object getKey() {
        return key;
    }

    /**
     * Orders by hit count descending, then by the key's string form.
     */
    public int compareTo(Object o) {
        if (o == null) {
            return 1;
        }
        CacheEntryStats that = (CacheEntryStats) o;
        // The same key compares as equal whatever the hit counts. Example: A with 5 hits against B
        // with 3 gives -1, so A sorts first; equal hits fall back to comparing the keys' strings.
        if (key.equals(that.key)) {
            return 0;
        }

        return (that.hits < hits) ? -1 : ((that.hits > hits) ? 1 : key.toString().compareTo(that.key.toString()));
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CacheEntryStats)) {
            return false;
        }

        CacheEntryStats stats = (CacheEntryStats) o;

        if (hits != stats.hits) {
            return false;
        }
        if (key != null ? !key.equals(stats.key) : stats.key != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return hits + (key != null ? key.hashCode() : 13);
    }
}
