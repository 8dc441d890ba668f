/*
 * Flush policy whose preHandleEvents clears the whole cache it is handed and returns false,
 * without looking at single events; the site-aware base class decides which workspaces and paths
 * are observed for that cache.
 */
package info.magnolia.module.advancedcache;

import info.magnolia.module.cache.Cache;
import info.magnolia.module.cache.CacheModule;
import info.magnolia.module.site.SiteManager;
import info.magnolia.objectfactory.Components;
import info.magnolia.repository.RepositoryManager;

import javax.inject.Inject;

/**
 * Empties a cache on any change under the paths its site maps in the observed workspaces.
 */
public class SiteAwareFlushAllListeningPolicy extends AbstractSiteAwareListeningFlushPolicy {

    @Inject
    public SiteAwareFlushAllListeningPolicy(CacheModule cacheModule, RepositoryManager repositoryManager, SiteManager siteManager) {
        super(cacheModule, repositoryManager, siteManager);
    }

    /**
     * Takes all three collaborators from the component provider instead of having them injected.
     */
    @Deprecated
    public SiteAwareFlushAllListeningPolicy() {
        this(Components.getComponent(CacheModule.class), Components.getComponent(RepositoryManager.class), Components.getComponent(SiteManager.class));
    }

    @Override
    protected boolean preHandleEvents(Cache cache, String workspace) {
        cache.clear();
        return false;
    }
}
