/* Stand-in for the CMS host's API (not the host itself): only the members the modules call. */
package info.magnolia.pages.app.editor.extension;

import info.magnolia.ui.api.view.View;
import info.magnolia.ui.contentapp.detail.DetailLocation;

/**
 * A page editor extension, shown beside the edited page.
 * Configured in config as /modules/&lt;module&gt;/pageEditor/extensions/&lt;name&gt; with a "class" property;
 * the page editor creates each by injection (the editor's UiContext and the user's Context are given) and
 * calls start on open, onLocationUpdate when another page or view type is shown, deactivate and stop on close.
 */
public interface Extension {

    View start(DetailLocation location);

    void onLocationUpdate(DetailLocation location);

    void deactivate();

    void stop();
}
