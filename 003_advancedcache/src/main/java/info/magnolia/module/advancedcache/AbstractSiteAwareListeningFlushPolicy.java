/*
 * Narrows the repository paths a cache flush covers to the handle prefixes of the site whose name
 * equals the cache's name. getPaths looks that site up through the injected SiteManager and keeps
 * the prefixes of the site's URI mappings that are bound to the workspace being flushed. With no
 * such site, or no matching mapping, it falls back to the inherited paths. Subclasses add the
 * actual event handling.
 */
package info.magnolia.module.advancedcache;

import info.magnolia.cms.beans.config.URI2RepositoryMapping;
import info.magnolia.module.cache.AbstractListeningFlushPolicy;
import info.magnolia.module.cache.Cache;
import info.magnolia.module.cache.CacheModule;
import info.magnolia.module.site.Site;
import info.magnolia.module.site.SiteManager;
import info.magnolia.objectfactory.Components;
import info.magnolia.repository.RepositoryManager;

import java.util.Collection;
import java.util.HashSet;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * <code>AbstractSiteAwareListeningFlushPolicy</code>
 * </p>
 * <p>
 * Deriving class MUST provide constructor with following signatures:
 * <ul>
 * <li>(CacheModule cm, RepositoryManager rm, SiteManager siteManager)</li>
 * <li>(CacheModule cm, RepositoryManager rm)</li>
 * <li>()</li>
 * </ul>
 */
public abstract class AbstractSiteAwareListeningFlushPolicy extends AbstractListeningFlushPolicy {

    private final SiteManager siteManager;

    @Inject
    public AbstractSiteAwareListeningFlushPolicy(CacheModule cacheModule, RepositoryManager repositoryManager, SiteManager siteManager) {
        super(cacheModule, repositoryManager);
        this.siteManager = siteManager;
    }

    @Deprecated
    public AbstractSiteAwareListeningFlushPolicy(CacheModule cacheModule, RepositoryManager repositoryManager) {
        this(cacheModule, repositoryManager, Components.getComponent(SiteManager.class));
    }

    @Deprecated
    public AbstractSiteAwareListeningFlushPolicy() {
        this(Components.getComponent(CacheModule.class), Components.getComponent(RepositoryManager.class), Components.getComponent(SiteManager.class));
    }

    @Override
    protected Collection<String> getPaths(final Cache cache, final String workspace) {
        // Caches are matched to sites only by name, so a cache not named after a site keeps the
        // inherited behavior.
        Site site = getSite(cache.getName());
        if (site == null) {
            return super.getPaths(cache, workspace);
        }
        // A set collapses mappings that share a prefix. Example: site shop maps website to /shop
        // twice and dam to /assets; flushing workspace website yields just {/shop}.
        Collection<String> paths = new HashSet<String>();
        for (URI2RepositoryMapping mapping : site.getMappings().values()) {
            if (StringUtils.equals(workspace, mapping.getRepository())) {
                paths.add(mapping.getHandlePrefix());
            }
        }
        // An empty set would flush nothing, so the inherited paths are used instead.
        if (paths.size() == 0) {
            paths = super.getPaths(cache, workspace);
        }
        return paths;
    }

    /**
     * Treats defaultPageCache as the unnamed cache and returns an empty string for it; every other
     * name comes back unchanged.
     */
    protected static String getCacheName(final Cache cache) {
        return "defaultPageCache".equals(cache.getName()) ? "" : cache.getName();
    }

    /**
     * Linear, null-safe scan that returns the first site whose name equals the argument, or null
     * when none matches.
     */
    private Site getSite(String name) {
        for (Site s : siteManager.getSites()) {
            if (StringUtils.equals(s.getName(), name)) {
                return s;
            }
        }
        return null;
    }
}
