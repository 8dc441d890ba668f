/*
 * Copies the version storage subtree into the "versions" entry and restores it from there, going
 * through the version persistence manager with the serialization and restore logic inherited from
 * Backup. Both directions first set up the blob store in the folder of the main file, which holds
 * binary values.
 */
package info.magnolia.module.backup;

import java.io.IOException;

import javax.jcr.RepositoryException;

import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.SessionImpl;
import org.apache.jackrabbit.core.persistence.PersistenceManager;

/**
 * Entry "versions": the repository's version storage, read from and restored into the version
 * persistence manager; binaries go to the blob store beside the main file.
 */
public class NodeVersionHistoriesBackup extends Backup {

    static final String ENTRY = "versions";

    @Override
    public void backup(FileHandler h) throws RepositoryException, IOException {
        // This runs before serialization, since binary values go to the blob store beside the main
        // file.
        initBlobStore(h.getParentFolder().getPath());
        stream = h.getOutputStream(ENTRY);
        try {
            // The last argument starts the item count at 0, and the returned total is reported
            // below.
            int count = serializeNode(stream, versionPM(), (SessionImpl) getSession(), RepositoryImpl.VERSION_STORAGE_NODE_ID, 0);
            stream.flush();
            progressInfo.write("Backed up " + count + " version items.<br/>");
            progressInfo.flush();
        } catch (RepositoryException | IOException e) {
            // Exceptions that are already of the declared types pass through unchanged, and only
            // other exceptions are wrapped below.
            throw e;
        } catch (Exception e) {
            throw new RepositoryException(e);
        }
    }

    @Override
    public void restore(FileHandler h) throws RepositoryException, IOException {
        initBlobStore(h.getParentFolder().getPath());
        h.openEntry(ENTRY);
        restore(h, RepositoryImpl.VERSION_STORAGE_NODE_ID.toString(), versionPM());
    }

    private PersistenceManager versionPM() throws RepositoryException {
        try {
            // Passing null rather than a workspace name asks getPM for the version storage's
            // persistence manager.
            return getPM(null);
        } catch (Exception e) {
            throw new RepositoryException("No version storage", e);
        }
    }
}
