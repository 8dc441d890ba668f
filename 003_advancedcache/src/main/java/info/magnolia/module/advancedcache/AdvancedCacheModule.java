/*
 * Creates an extra cache for each configured site when createSeparateCachesForEachSite is on, and
 * keeps that set in step with configuration. start walks SiteManager's sites. It starts a cache
 * for each name that the core CacheModule does not already configure and that is not a reserved
 * default site name, records it in startedSiteCaches, then registers listeners. stop tears down
 * exactly the recorded caches and unregisters the site observer. Both listeners call stop then
 * start, so a change to the core cache module or to the sites configuration rebuilds the per-site
 * caches, using the core module's configuration and factory.
 */
package info.magnolia.module.advancedcache;

import info.magnolia.cms.util.ObservationUtil;
import info.magnolia.license.EnterpriseLicensedModule;
import info.magnolia.license.License;
import info.magnolia.license.LicenseManager;
import info.magnolia.license.LicenseStatus;
import info.magnolia.module.ModuleLifecycleContext;
import info.magnolia.module.cache.AbstractCacheModule;
import info.magnolia.module.cache.CacheFactory;
import info.magnolia.module.cache.CacheModule;
import info.magnolia.module.cache.CacheModuleLifecycleListener;
import info.magnolia.module.cache.ContentCachingConfiguration;
import info.magnolia.module.cache.mbean.CacheMonitor;
import info.magnolia.module.site.Site;
import info.magnolia.module.site.SiteManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.jcr.observation.EventIterator;
import javax.jcr.observation.EventListener;

/**
 * Override of AbstractCacheModule to provide per-site caches.
 */
public class AdvancedCacheModule extends AbstractCacheModule implements EnterpriseLicensedModule {

    public static final String CONFIG_PATH = "/modules/advanced-cache/config/";

    public static final String WORKSPACE = "advancedCache";

    public static final String PROPERTY_CREATE_SEPARATE_CACHES_FOR_EACH_SITE = "createSeparateCachesForEachSite";

    /**
     * Site names that never get their own cache, even when no core cache of that name exists.
     */
    public static final Collection<String> DEFAULT_SITES = Arrays.asList(new String[] {"no-site-configured", "default", "fallback"});

    private final CacheModule cacheModule;
    private final SiteManager siteManager;

    private boolean createSeparateCachesForEachSite = false;

    /**
     * Path in the config workspace whose changes trigger a rebuild of the per-site caches; it has
     * a setter.
     */
    private String sitesConfigurationPath = "/modules/multisite/config/sites";

    private EventListener sitesConfigurationlistener;

    /**
     * Names of the caches this module started; stop relies on it so caches defined by the core
     * module are never stopped here.
     */
    private final Set<String> startedSiteCaches = new HashSet<String>();

    /**
     * Registered with the core CacheModule; each time that module starts, the per-site caches are
     * rebuilt.
     */
    private CacheModuleLifecycleListener cacheModuleListener = new CacheModuleLifecycleListener() {

        @Override
        public void onCacheModuleStart() {
            stop(null);
            start(null);
        }
    };

    @Inject
    public AdvancedCacheModule(CacheMonitor cacheMonitor, CacheModule cacheModule, SiteManager siteManager) {
        super(cacheMonitor);
        this.cacheModule = cacheModule;
        this.siteManager = siteManager;
    }

    @Override
    public String[] getSupportedEditions() {
        return new String[]{ "enterprise" };
    }

    @Override
    public boolean isDemoAllowed() {
        return true;
    }

    @Override
    public LicenseStatus checkLicense(final License license) {
        return new LicenseStatus(0, "", license);
    }

    @Override
    public boolean isForceCheck() {
        return false;
    }

    /**
     * Queried by AbstractAdvancedCachePolicy on every shouldCache call; looks the license up under
     * the id advanced-cache.
     */
    public static boolean isLicenseValid() {
        boolean isValid = LicenseManager.getInstance().isLicenseValid("advanced-cache");
        return isValid;
    }

    @Override
    public void start(final ModuleLifecycleContext moduleLifecycleContext) {
        // With the flag off, no caches are started and no listeners are registered.
        if (!isCreateSeparateCachesForEachSite()) {
            return;
        }
        for (Site site : siteManager.getSites()) {
            String cacheName = site.getName();
            // Example: sites default, shop and blog, with a core cache already named shop; default
            // is reserved and shop exists, so only blog is started and recorded.
            if (!cacheModule.getContentCaching().containsKey(cacheName) && !DEFAULT_SITES.contains(cacheName)) {
                startCache(cacheName);
                startedSiteCaches.add(cacheName);
            }
        }
        registerModuleRestartListeners();
    }

    private void registerModuleRestartListeners() {
        // Register listener for cacheModule to be notified if configuration changes
        cacheModule.register(cacheModuleListener);

        // Register listener for sites.
        EventListener eventListener = new EventListener() {
            @Override
            public void onEvent(final EventIterator events) {
                stop(null);
                start(null);
            }
        };
        // Since multiple sites might be modified at once we wait until all those events are handled before we restart.
        sitesConfigurationlistener = ObservationUtil.instanciateDeferredEventListener(eventListener, 5000, 30000);
        // Observes the sites configuration path in the config workspace; the deferred wrapper kept
        // in the field is the one stop unregisters.
        ObservationUtil.registerChangeListener("config", sitesConfigurationPath, sitesConfigurationlistener);
    }

    @Override
    public void stop(final ModuleLifecycleContext moduleLifecycleContext) {
        if (!isCreateSeparateCachesForEachSite()) {
            return;
        }
        // Only caches this module started are stopped, also those of sites removed since.
        for (String cacheName : startedSiteCaches) {
            stopCache(cacheName);
        }
        // Clearing lets the following start record a fresh set of site caches.
        startedSiteCaches.clear();

        // Still null when start returned early because the flag was off, so there is nothing to
        // unregister.
        if (sitesConfigurationlistener != null) {
            ObservationUtil.unregisterChangeListener("config", sitesConfigurationlistener);
        }
    }

    @Override
    public ContentCachingConfiguration getContentCaching(String cacheName) {
        // Delegates to the core module, so lookups by a site cache's name are answered there as
        // well.
        return cacheModule.getContentCaching(cacheName);
    }

    @Override
    protected CacheFactory getCacheFactory() {
        return cacheModule.getCacheFactory();
    }

    public boolean isCreateSeparateCachesForEachSite() {
        return createSeparateCachesForEachSite;
    }

    public void setCreateSeparateCachesForEachSite(boolean createSeparateCachesForEachSite) {
        this.createSeparateCachesForEachSite = createSeparateCachesForEachSite;
    }

    public String getSitesConfigurationPath() {
        return sitesConfigurationPath;
    }

    public void setSitesConfigurationPath(String sitesConfigurationPath) {
        this.sitesConfigurationPath = sitesConfigurationPath;
    }
}
