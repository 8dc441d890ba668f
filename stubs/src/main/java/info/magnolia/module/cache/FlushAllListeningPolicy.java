/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.cache;

import info.magnolia.repository.RepositoryManager;

import javax.inject.Inject;

/**
 * Empties the whole cache on any change in its workspaces.
 */
public class FlushAllListeningPolicy extends AbstractListeningFlushPolicy {

    @Inject
    public FlushAllListeningPolicy(CacheModule cacheModule, RepositoryManager repositoryManager) {
        super(cacheModule, repositoryManager);
    }

    @Override
    protected boolean preHandleEvents(Cache cache, String workspace) {
        cache.clear();
        return false;
    }
}
