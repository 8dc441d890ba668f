/* Stand-in for the CMS host's API (not the host itself): only the members the modules call. */
package info.magnolia.ui.framework.app;

import info.magnolia.ui.api.app.SubApp;
import info.magnolia.ui.api.app.SubAppContext;
import info.magnolia.ui.api.app.SubAppDescriptor;
import info.magnolia.ui.api.context.UiContext;
import info.magnolia.ui.api.overlay.ConfirmationCallback;
import info.magnolia.ui.framework.ioc.UiScope;
import info.magnolia.ui.vaadin.overlay.MessageStyleTypeEnum;

/**
 * The context of one opened sub-app: its descriptor, and the screen (UiContext) it is shown on.
 */
public class SubAppContextImpl implements SubAppContext {

    private final SubAppDescriptor descriptor;
    private final UiContext screen;

    public SubAppContextImpl(SubAppDescriptor descriptor, UiContext screen) {
        this.descriptor = descriptor;
        this.screen = screen;
    }

    /**
     * Opens the sub-app: its class (from the descriptor) is created by injection with this context.
     */
    public SubApp start() {
        return UiScope.newInstance(descriptor.getSubAppClass(), this);
    }

    @Override
    public SubAppDescriptor getSubAppDescriptor() {
        return descriptor;
    }

    @Override
    public void openNotification(MessageStyleTypeEnum type, boolean doesTimeout, String title) {
        screen.openNotification(type, doesTimeout, title);
    }

    @Override
    public void openConfirmation(MessageStyleTypeEnum type, String title, String body, String confirmButtonText, String cancelButtonText, boolean cancelIsDefault, ConfirmationCallback callback) {
        screen.openConfirmation(type, title, body, confirmButtonText, cancelButtonText, cancelIsDefault, callback);
    }
}
