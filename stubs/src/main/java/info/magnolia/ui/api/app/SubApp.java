/* Stand-in for the CMS host's API (not the host itself): only the members the modules call. */
package info.magnolia.ui.api.app;

import info.magnolia.ui.api.view.View;

/**
 * A screen of an app.
 */
public interface SubApp {

    View getView();
}
