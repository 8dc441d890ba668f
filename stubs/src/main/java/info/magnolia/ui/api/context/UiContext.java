/* Stand-in for the CMS host's API (not the host itself): only the members the modules call. */
package info.magnolia.ui.api.context;

import info.magnolia.ui.api.overlay.ConfirmationCallback;
import info.magnolia.ui.vaadin.overlay.MessageStyleTypeEnum;

/**
 * The screen a component is shown on: notifications and confirmations appear there.
 */
public interface UiContext {

    void openNotification(MessageStyleTypeEnum type, boolean doesTimeout, String title);

    void openConfirmation(MessageStyleTypeEnum type, String title, String body, String confirmButtonText, String cancelButtonText, boolean cancelIsDefault, ConfirmationCallback callback);
}
