/*
 * Sub-app whose view is the one the injected presenter builds and wires in start().
 */
package info.magnolia.module.advancedcache.ui.app;

import info.magnolia.ui.api.app.SubAppContext;
import info.magnolia.ui.framework.app.BaseSubApp;

import javax.inject.Inject;

public class AdvancedCacheToolsSubApp extends BaseSubApp<AdvancedCacheToolsView> {
    @Inject
    public AdvancedCacheToolsSubApp(SubAppContext subAppContext, AdvancedCacheToolsPresenter presenter) {
        super(subAppContext, presenter.start());
    }
}
