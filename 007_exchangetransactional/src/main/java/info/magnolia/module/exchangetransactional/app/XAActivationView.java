package info.magnolia.module.exchangetransactional.app;

import info.magnolia.module.activation.app.ActivationView;

/**
 * Activation view with an extra listener, used by {@link XAActivationPresenter} to clean the mgnlSystem workspace.
 *
 */
public interface XAActivationView extends ActivationView {

    /**
     * Callback the view invokes once the user has confirmed the cleanup.
     */
    interface Listener {

        void cleanMgnlSystemWorkspace();
    }

    void setListener(Listener listener);
}
