/* Stand-in for the CMS host's API (not the host itself): only the members the modules call. */
package info.magnolia.ui.contentapp.detail;

/**
 * Location of a detail sub-app: which node, in which view type.
 */
public class DetailLocation {

    private final DetailView.ViewType viewType;
    private final String nodePath;

    public DetailLocation(DetailView.ViewType viewType, String nodePath) {
        this.viewType = viewType;
        this.nodePath = nodePath;
    }

    public DetailView.ViewType getViewType() {
        return viewType;
    }

    public String getNodePath() {
        return nodePath;
    }
}
