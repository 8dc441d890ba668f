/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.delta;

import info.magnolia.context.MgnlContext;
import info.magnolia.jcr.util.NodeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.jcr.ImportUUIDBehavior;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * The host's import of bootstrap files: WORKSPACE.path.dotted.xml holds the node at /path/dotted in
 * system view; an existing node at that path is replaced.
 */
public final class BootstrapUtil {

    private BootstrapUtil() {
    }

    /**
     * Imports the class path resource; gives the workspace and path of the imported node.
     */
    public static String importResource(String resource) throws RepositoryException, TaskExecutionException {
        try (InputStream in = BootstrapUtil.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new TaskExecutionException("Bootstrap file not found: " + resource);
            }
            return importXml(resource.substring(resource.lastIndexOf('/') + 1), in);
        } catch (IOException e) {
            throw new TaskExecutionException("Could not read " + resource, e);
        }
    }

    /**
     * Imports a bootstrap file given by its name and content (the host's import of a file).
     */
    public static String importXml(String fileName, InputStream in) throws RepositoryException, IOException {
        String[] parts = fileName.replaceAll("\\.xml$", "").split("\\.");
        String workspace = parts[0];
        StringBuilder parent = new StringBuilder();
        for (int i = 1; i < parts.length - 1; i++) {
            parent.append('/').append(parts[i]);
        }
        String path = parent + "/" + parts[parts.length - 1];
        Session session = MgnlContext.getSystemContext().getJCRSession(workspace);
        if (session.nodeExists(path)) {
            session.getNode(path).remove();
        }
        NodeUtil.createPath(session.getRootNode(), parent.toString(), "mgnl:content");
        session.importXML(parent.length() == 0 ? "/" : parent.toString(), in, ImportUUIDBehavior.IMPORT_UUID_COLLISION_REMOVE_EXISTING);
        session.save();
        return workspace + ":" + path;
    }

    public static List<String> sortParentsFirst(List<String> resources) {
        List<String> sorted = new ArrayList<>(resources);
        sorted.sort(Comparator.comparingLong((String r) -> r.chars().filter(c -> c == '.').count()).thenComparing(r -> r));
        return sorted;
    }

    static String trim(String path) {
        return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }
}
