/* Stand-in for the CMS host's API (not the host itself): only the members the modules call. */
package info.magnolia.ui.api.overlay;

/**
 * Answer of a confirmation.
 */
public interface ConfirmationCallback {

    void onSuccess();

    void onCancel();
}
