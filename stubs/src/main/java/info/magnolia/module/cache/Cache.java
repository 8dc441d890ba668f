/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A named cache held in memory (null values allowed).
 */
public class Cache {

    private final String name;
    private final Map<Object, Object> entries = Collections.synchronizedMap(new HashMap<>());

    public Cache(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Object get(Object key) {
        return entries.get(key);
    }

    public void put(Object key, Object value) {
        entries.put(key, value);
    }

    public void remove(Object key) {
        entries.remove(key);
    }

    public void clear() {
        entries.clear();
    }
}
