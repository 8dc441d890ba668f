/* Stand-in for the CMS host's API (not the host itself): only the members the modules call. */
package info.magnolia.ui.contentapp.detail;

import info.magnolia.ui.api.view.View;

/**
 * Detail view of a content item.
 */
public interface DetailView extends View {

    /**
     * Edit or preview (view) mode.
     */
    enum ViewType {
        VIEW, EDIT
    }
}
