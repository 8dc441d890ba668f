/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.cache.filter;

import java.io.Serializable;

/**
 * Marks a key whose response may not be cached (rendered each time).
 */
public class UncacheableEntry implements Serializable {
}
