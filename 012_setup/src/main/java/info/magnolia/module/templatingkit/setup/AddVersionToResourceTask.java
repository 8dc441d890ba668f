/*
 * Walks nodes under a given path of the config workspace and turns each resource whose link
 * property equals the given link into a versioning resource by setting its class and version
 * properties.
 */
package info.magnolia.module.templatingkit.setup;

import info.magnolia.jcr.util.PropertyUtil;
import info.magnolia.module.InstallContext;
import info.magnolia.module.delta.NodeVisitorTask;
import info.magnolia.module.templatingkit.resources.VersioningResourceDefinition;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

public class AddVersionToResourceTask extends NodeVisitorTask {
    private final String link;
    private final String version;

    public AddVersionToResourceTask(final String path, final String link, final String version) {
        super("Add version to resource", String.format("Add version to resource %s", link), "config", path);
        this.link = link;
        this.version = version;
    }

    @Override
    protected boolean nodeMatches(Node node) {
        // A node whose class already names the versioning definition is skipped, so rerunning the
        // task changes nothing; link itself must be non-null.
        return link.equals(PropertyUtil.getString(node, "link"))
                && !VersioningResourceDefinition.class.getName().equals(PropertyUtil.getString(node, "class"));
    }

    @Override
    protected void operateOnNode(final InstallContext installContext, final Node node) {
        try {
            node.setProperty("class", VersioningResourceDefinition.class.getName());
            node.setProperty("version", version);
        } catch (RepositoryException e) {
            // Wrapped unchecked because operateOnNode declares no checked exception.
            throw new RuntimeException(e);
        }
    }
}
