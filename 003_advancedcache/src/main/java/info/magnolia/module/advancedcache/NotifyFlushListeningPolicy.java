package info.magnolia.module.advancedcache;

import info.magnolia.jcr.util.NodeTypes;
import info.magnolia.jcr.util.NodeUtil;
import info.magnolia.module.cache.Cache;
import info.magnolia.module.cache.CacheModule;
import info.magnolia.module.site.SiteManager;
import info.magnolia.objectfactory.Components;
import info.magnolia.repository.RepositoryManager;

import javax.inject.Inject;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.observation.Event;

/**
 * Site-aware listening policy that notifies of each flush: the time of the last content change it saw is
 * recorded in the {@link AdvancedCacheModule#WORKSPACE} workspace at {@link #getConfigPath()} (property
 * "lastUpdate"), so every cache policy (also on other instances sharing the repository) can tell entries
 * stored before it.
 */
public abstract class NotifyFlushListeningPolicy extends AbstractSiteAwareListeningFlushPolicy {

    public static final String PROPERTY_LAST_UPDATE = "lastUpdate";

    private final RepositoryManager repositoryManager;

    @Inject
    public NotifyFlushListeningPolicy(CacheModule cacheModule, RepositoryManager repositoryManager, SiteManager siteManager) {
        super(cacheModule, repositoryManager, siteManager);
        this.repositoryManager = repositoryManager;
    }

    @Deprecated
    public NotifyFlushListeningPolicy(CacheModule cacheModule, RepositoryManager repositoryManager) {
        this(cacheModule, repositoryManager, Components.getComponent(SiteManager.class));
    }

    @Deprecated
    public NotifyFlushListeningPolicy() {
        this(Components.getComponent(CacheModule.class), Components.getComponent(RepositoryManager.class), Components.getComponent(SiteManager.class));
    }

    /**
     * Path of the node holding this policy's record.
     */
    protected abstract String getConfigPath();

    /**
     * When content last changed, as recorded; 0 if never.
     */
    public long getLastUpdateTimestamp() {
        try {
            Session session = repositoryManager.login(AdvancedCacheModule.WORKSPACE);
            try {
                String path = getConfigPath() + "/" + PROPERTY_LAST_UPDATE;
                return session.propertyExists(path) ? session.getProperty(path).getLong() : 0;
            } finally {
                session.logout();
            }
        } catch (RepositoryException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Records the time of this change.
     */
    @Override
    protected boolean preHandleEvents(Cache cache, String workspace) {
        try {
            Session session = repositoryManager.login(AdvancedCacheModule.WORKSPACE);
            try {
                NodeUtil.createPath(session.getRootNode(), getConfigPath(), NodeTypes.ContentNode.NAME).setProperty(PROPERTY_LAST_UPDATE, System.currentTimeMillis());
                session.save();
            } finally {
                session.logout();
            }
        } catch (RepositoryException e) {
            throw new RuntimeException(e);
        }
        return true;
    }

    @Override
    protected void handleSingleEvent(Cache cache, String workspace, Event event) {
    }

    @Override
    protected void postHandleEvents(Cache cache, String workspace) {
    }
}
