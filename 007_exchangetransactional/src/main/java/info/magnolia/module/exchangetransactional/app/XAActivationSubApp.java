/*
 * Sub app for the transactional activation view; the presenter is started inside the constructor,
 * so its listener is wired before BaseSubApp receives the view.
 */
package info.magnolia.module.exchangetransactional.app;

import com.google.inject.Inject;

import info.magnolia.module.activation.app.ActivationView;
import info.magnolia.ui.api.app.SubAppContext;
import info.magnolia.ui.framework.app.BaseSubApp;

/**
 * XAActivationSubApp extending {@link info.magnolia.ui.framework.app.BaseSubApp}.
 *
 */
public class XAActivationSubApp extends BaseSubApp<ActivationView> {

    @Inject
    public XAActivationSubApp(final SubAppContext subAppContext, final XAActivationPresenter xaActivationPresenter) {
        super(subAppContext, xaActivationPresenter.start());
    }
}
