/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.cache.cachekey;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

/**
 * A cache key: URI, server name, locale and request parameters.
 */
public class DefaultCacheKey implements Serializable {

    private final String uri;
    private final String serverName;
    private final String locale;
    private final Map<String, String> params;

    public DefaultCacheKey(String uri, String serverName, String locale, Map<String, String> params) {
        this.uri = uri;
        this.serverName = serverName;
        this.locale = locale;
        this.params = params;
    }

    public String getLocale() {
        return locale;
    }

    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DefaultCacheKey)) {
            return false;
        }
        DefaultCacheKey k = (DefaultCacheKey) o;
        return Objects.equals(uri, k.uri) && Objects.equals(serverName, k.serverName) && Objects.equals(locale, k.locale) && Objects.equals(params, k.params);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, serverName, locale, params);
    }

    @Override
    public String toString() {
        return serverName + uri + params + "@" + locale;
    }
}
