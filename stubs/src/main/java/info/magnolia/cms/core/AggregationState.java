/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.cms.core;

import javax.jcr.Node;

/**
 * What the current request renders: its URIs and the main content node.
 */
public class AggregationState {

    private Node mainContentNode;

    public Node getMainContentNode() {
        return mainContentNode;
    }

    public void setMainContentNode(Node mainContentNode) {
        this.mainContentNode = mainContentNode;
    }
}
