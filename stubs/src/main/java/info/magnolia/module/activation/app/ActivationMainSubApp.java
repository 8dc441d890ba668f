/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.activation.app;

import info.magnolia.ui.api.app.SubAppContext;
import info.magnolia.ui.framework.app.BaseSubApp;

import javax.inject.Inject;

/**
 * The activation tools sub-app.
 */
public class ActivationMainSubApp extends BaseSubApp<ActivationView> {

    @Inject
    public ActivationMainSubApp(SubAppContext subAppContext, ActivationPresenter presenter) {
        super(subAppContext, presenter.start());
    }
}
