/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.cms.core;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

/**
 * A property of a {@link Content}; it may not exist yet (then it is created on the first set).
 */
public class NodeData {

    private final Node node;
    private final String name;

    public NodeData(Node node, String name) {
        this.node = node;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getString() {
        try {
            if (!node.hasProperty(name)) {
                return "";
            }
            javax.jcr.Property p = node.getProperty(name);
            return p.isMultiple() ? (p.getValues().length > 0 ? p.getValues()[0].getString() : "") : p.getString();
        } catch (RepositoryException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean getBoolean() {
        try {
            return node.hasProperty(name) && node.getProperty(name).getBoolean();
        } catch (RepositoryException e) {
            throw new RuntimeException(e);
        }
    }

    public long getLong() {
        try {
            return node.hasProperty(name) ? node.getProperty(name).getLong() : 0;
        } catch (RepositoryException e) {
            throw new RuntimeException(e);
        }
    }

    public void setValue(String value) throws RepositoryException {
        node.setProperty(name, value);
    }

    public void setValue(Value value) throws RepositoryException {
        node.setProperty(name, value);
    }

    public void setValue(boolean value) throws RepositoryException {
        node.setProperty(name, value);
    }

    public void setValue(long value) throws RepositoryException {
        node.setProperty(name, value);
    }

}
