/* Stand-in for the CMS host's API (not the host itself): only the members the modules call. */
package info.magnolia.ui.framework.app;

import info.magnolia.ui.api.app.SubApp;
import info.magnolia.ui.api.app.SubAppContext;
import info.magnolia.ui.api.view.View;

/**
 * A sub-app with its context and view.
 *
 * @param <V> the view type
 */
public class BaseSubApp<V extends View> implements SubApp {

    private final V view;

    protected BaseSubApp(SubAppContext subAppContext, V view) {
        this.view = view;
    }

    @Override
    public V getView() {
        return view;
    }
}
