package info.magnolia.module.exchangetransactional;

import info.magnolia.cms.core.Content;
import info.magnolia.cms.core.HierarchyManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.jcr.ImportUUIDBehavior;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Copies content between its workspace and the backup workspace, keeping identifiers.
 */
public class CopyUtil {

    private final HierarchyManager backupHierarchyManager;

    public CopyUtil(HierarchyManager backupHierarchyManager) {
        this.backupHierarchyManager = backupHierarchyManager;
    }

    /**
     * Copies the content with its properties and the sub nodes the filter accepts (at any depth)
     * under the root of the backup workspace, and saves it there.
     */
    public void copyToSystem(Content content, Content.ContentFilter filter) throws RepositoryException {
        copy(content.getJCRNode(), backupHierarchyManager.getRoot().getJCRNode(), filter, ImportUUIDBehavior.IMPORT_UUID_COLLISION_THROW);
        backupHierarchyManager.save();
    }

    /**
     * Restores the live content from its backup copy: moves it back to the backup's parent path
     * (mgnl:path) and name, replaces its properties and the sub nodes the filter accepts, keeps the
     * other sub nodes, and saves.
     */
    public void copyFromSystem(Content backup, Content content, Content.ContentFilter filter) throws RepositoryException {
        Node source = backup.getJCRNode();
        Node node = content.getJCRNode();
        Session session = node.getSession();
        String parentPath = backup.getNodeData("mgnl:path").getString();
        if (!parentPath.isEmpty()) {
            String path = ("/".equals(parentPath) ? "" : parentPath) + "/" + source.getName();
            if (!path.equals(node.getPath())) {
                session.move(node.getPath(), path);
            }
        }
        for (PropertyIterator it = node.getProperties(); it.hasNext();) {
            Property property = it.nextProperty();
            if (!property.getDefinition().isProtected()) {
                property.remove();
            }
        }
        for (PropertyIterator it = source.getProperties(); it.hasNext();) {
            Property property = it.nextProperty();
            if (property.getDefinition().isProtected()) {
                continue;
            }
            if (property.isMultiple()) {
                node.setProperty(property.getName(), property.getValues(), property.getType());
            } else {
                node.setProperty(property.getName(), property.getValue(), property.getType());
            }
        }
        for (NodeIterator it = node.getNodes(); it.hasNext();) {
            Node child = it.nextNode();
            if (filter.accept(new Content(child))) {
                child.remove();
            }
        }
        for (NodeIterator it = source.getNodes(); it.hasNext();) {
            Node child = it.nextNode();
            if (filter.accept(new Content(child))) {
                copy(child, node, filter, ImportUUIDBehavior.IMPORT_UUID_COLLISION_REMOVE_EXISTING);
            }
        }
        session.save();
    }

    /**
     * Copies the node with its whole subtree under the parent (in the parent's workspace), keeping
     * identifiers.
     */
    public void clone(Content content, Content parent) throws RepositoryException {
        Node node = content.getJCRNode();
        Node target = parent.getJCRNode();
        String path = ("/".equals(target.getPath()) ? "" : target.getPath()) + "/" + node.getName();
        target.getSession().getWorkspace().clone(node.getSession().getWorkspace().getName(), node.getPath(), path, false);
    }

    private void copy(Node node, Node parent, Content.ContentFilter filter, int uuidBehavior) throws RepositoryException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Session session = parent.getSession();
        try {
            node.getSession().exportSystemView(node.getPath(), out, false, true);
            session.importXML(parent.getPath(), new ByteArrayInputStream(out.toByteArray()), uuidBehavior);
        } catch (IOException e) {
            throw new RepositoryException("Could not copy " + node.getPath(), e);
        }
        Node copy = node.isNodeType("mix:referenceable") ? session.getNodeByIdentifier(node.getIdentifier()) : parent.getNode(node.getName());
        for (NodeIterator it = node.getNodes(); it.hasNext();) {
            Node child = it.nextNode();
            if (filter.accept(new Content(child))) {
                copy(child, copy, filter, uuidBehavior);
            }
        }
    }
}
