package info.magnolia.module.advancedcache.filter;

import info.magnolia.cms.beans.config.URI2RepositoryMapping;
import info.magnolia.module.advancedcache.AdvancedCacheModule;
import info.magnolia.module.cache.AbstractCacheModule;
import info.magnolia.module.cache.filter.CacheFilter;
import info.magnolia.module.site.Site;
import info.magnolia.module.site.SiteManager;
import info.magnolia.objectfactory.Components;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * Cache filter that serves a request from the cache of its site (the first site with a mapping whose
 * non-empty URI prefix starts the request URI) when the advanced cache module runs one; else from the
 * cache module's cache.
 */
public class SiteAwareCacheFilter extends CacheFilter {

    @Override
    protected String getCacheName(HttpServletRequest request) {
        String uri = StringUtils.removeStart(request.getRequestURI(), request.getContextPath());
        for (Site site : Components.getComponent(SiteManager.class).getSites()) {
            for (URI2RepositoryMapping mapping : site.getMappings().values()) {
                if (StringUtils.isNotEmpty(mapping.getURIPrefix()) && uri.startsWith(mapping.getURIPrefix())
                        && getModule(site.getName()).getCache(site.getName()) != null) {
                    return site.getName();
                }
            }
        }
        return super.getCacheName(request);
    }

    @Override
    protected AbstractCacheModule getModule(String cacheName) {
        AdvancedCacheModule module = Components.getComponent(AdvancedCacheModule.class);
        return module.getCache(cacheName) != null ? module : super.getModule(cacheName);
    }
}
