/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.jcr.util;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

/**
 * Node helpers.
 */
public final class NodeUtil {

    private NodeUtil() {
    }

    public static boolean isNodeType(Node node, String type) throws RepositoryException {
        return node.isNodeType(type);
    }

    /**
     * Gets or creates the relative path below parent; missing nodes get the given type.
     */
    public static Node createPath(Node parent, String relPath, String primaryNodeTypeName) throws RepositoryException {
        Node node = parent;
        for (String name : relPath.split("/")) {
            if (name.isEmpty()) {
                continue;
            }
            node = node.hasNode(name) ? node.getNode(name) : node.addNode(name, primaryNodeTypeName);
        }
        return node;
    }

    /**
     * The child nodes, without the host's meta nodes (names starting with jcr: or mgnl:).
     */
    public static Iterable<Node> getNodes(Node parent) throws RepositoryException {
        List<Node> nodes = new ArrayList<>();
        for (NodeIterator it = parent.getNodes(); it.hasNext();) {
            Node n = it.nextNode();
            if (!n.getName().startsWith("jcr:") && !n.getName().startsWith("mgnl:")) {
                nodes.add(n);
            }
        }
        return nodes;
    }

    public static List<Node> asList(Iterable<Node> nodes) {
        List<Node> list = new ArrayList<>();
        nodes.forEach(list::add);
        return list;
    }
}
