package info.magnolia.module.advancedcache.ui.app;

import info.magnolia.ui.api.view.View;
import info.magnolia.ui.vaadin.form.FormViewReduced;

import java.util.Collection;
import java.util.Map;

public interface AdvancedCacheToolsView extends View {

    /**
     * Receives the selected workspace names. A null collection switches site-aware caching off.
     */
    public interface Listener {
        void setupSiteAwareCache(Collection<String> siteAwareWorkspaces);
    }

    /**
     * Key of the form definition in the sub-app descriptor, and of the built form in the map given
     * to setFormViewsReduced.
     */
    public static final String SITE_AWARE_CACHE_FORMVIEW = "siteAwareCacheConfig";

    /**
     * Map containing FormViewReduced instances.
     *
     * @param formViews - Map with key - String identifier of the formView
     *                  and the value the corresponding FormViewReduced.
     */
    void setFormViewsReduced(Map<String, FormViewReduced> formViews);

    void setListener(Listener listener);

    void build();


}
