/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.cms.core;

import java.io.File;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * File system and repository path helpers.
 */
public final class Path {

    private Path() {
    }

    /**
     * Resolves a relative path against the web app root (magnolia.app.rootdir).
     */
    public static String getAbsoluteFileSystemPath(String path) {
        if (new File(path).isAbsolute()) {
            return path;
        }
        return new File(SystemProperty.getProperty("magnolia.app.rootdir"), path).getAbsolutePath();
    }

    /**
     * Gives label, or label0, label1, ... whichever does not exist yet under parentPath.
     */
    public static String getUniqueLabel(Session session, String parentPath, String label) throws RepositoryException {
        String base = "/".equals(parentPath) ? "" : parentPath;
        String name = label;
        for (int i = 0; session.itemExists(base + "/" + name); i++) {
            name = label + i;
        }
        return name;
    }
}
