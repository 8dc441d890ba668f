/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.cache.cachekey;

import info.magnolia.cms.core.AggregationState;
import info.magnolia.context.MgnlContext;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Key of the current web request: URI, server name, requested locale and parameters.
 */
public class DefaultCacheKeyGenerator implements CacheKeyGenerator<DefaultCacheKey> {

    @Override
    public DefaultCacheKey generateKey(AggregationState aggregationState) {
        HttpServletRequest request = MgnlContext.getWebContext().getRequest();
        Map<String, String> params = new LinkedHashMap<>();
        for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet()) {
            params.put(e.getKey(), e.getValue().length == 0 ? "" : e.getValue()[0]);
        }
        String locale = request.getHeader("Accept-Language") == null ? null : request.getLocale().toLanguageTag();
        return new DefaultCacheKey(request.getRequestURI(), request.getServerName(), locale, params);
    }
}
