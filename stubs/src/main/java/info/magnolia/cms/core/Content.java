/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.cms.core;


import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Workspace;

/**
 * The older node wrapper over a JCR node.
 */
public class Content {

    /**
     * Filter of child nodes.
     */
    public interface ContentFilter {
        boolean accept(Content content);
    }

    private final Node node;

    public Content(Node node) {
        this.node = node;
    }

    public Node getJCRNode() {
        return node;
    }

    public String getName() {
        try {
            return node.getName();
        } catch (RepositoryException e) {
            throw new RuntimeException(e);
        }
    }

    public String getHandle() {
        try {
            return node.getPath();
        } catch (RepositoryException e) {
            throw new RuntimeException(e);
        }
    }

    public String getUUID() {
        try {
            return node.getIdentifier();
        } catch (RepositoryException e) {
            throw new RuntimeException(e);
        }
    }

    public String getNodeTypeName() throws RepositoryException {
        return node.getPrimaryNodeType().getName();
    }

    public Workspace getWorkspace() throws RepositoryException {
        return node.getSession().getWorkspace();
    }

    public HierarchyManager getHierarchyManager() {
        try {
            return new HierarchyManager(node.getSession());
        } catch (RepositoryException e) {
            throw new RuntimeException(e);
        }
    }

    public Content getParent() throws RepositoryException {
        return new Content(node.getParent());
    }

    public NodeData getNodeData(String name) {
        return new NodeData(node, name);
    }

    /**
     * Only properties count as node data in this stub, and deleteNodeData below likewise removes
     * only a property, whereas the host also treats a binary stored as a child node of that name
     * as node data.
     */
    public boolean hasNodeData(String name) throws RepositoryException {
        return node.hasProperty(name);
    }

    public NodeData setNodeData(String name, String value) throws RepositoryException {
        node.setProperty(name, value);
        return getNodeData(name);
    }

    public NodeData setNodeData(String name, boolean value) throws RepositoryException {
        node.setProperty(name, value);
        return getNodeData(name);
    }

    public NodeData setNodeData(String name, long value) throws RepositoryException {
        node.setProperty(name, value);
        return getNodeData(name);
    }

    public void deleteNodeData(String name) throws PathNotFoundException, RepositoryException {
        node.getProperty(name).remove();
    }

    public boolean isLocked() throws RepositoryException {
        return node.isLocked();
    }

    public void delete() throws RepositoryException {
        node.remove();
    }

    public void save() throws RepositoryException {
        node.getSession().save();
    }

    @Override
    public String toString() {
        return getHandle();
    }
}
