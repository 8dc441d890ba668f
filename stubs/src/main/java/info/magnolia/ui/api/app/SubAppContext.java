/* Stand-in for the CMS host's API (not the host itself): only the members the modules call. */
package info.magnolia.ui.api.app;

import info.magnolia.ui.api.context.UiContext;

/**
 * The context of one opened sub-app.
 */
public interface SubAppContext extends UiContext {

    SubAppDescriptor getSubAppDescriptor();
}
