/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.cms.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

/**
 * A list of node type names that are allowed (or, once reversed, all but those).
 */
public class Rule {

    private final Set<String> types = new HashSet<>();
    private boolean reverse;

    public Rule(String types, String separator) {
        this.types.addAll(Arrays.asList(types.split(separator)));
    }

    public void reverse() {
        reverse = true;
    }

    public boolean isAllowed(Node node) throws RepositoryException {
        return types.contains(node.getPrimaryNodeType().getName()) != reverse;
    }
}
